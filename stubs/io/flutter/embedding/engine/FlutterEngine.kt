// Stand-in for the Flutter embedding (no registry serves it): runs no Dart code; holds the messenger
// that the Dart side and the app's channels share.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
