// Stand-in for the Flutter embedding (no registry serves it), with the Dart side's part: hands the
// Dart side's call to its channel's handler and keeps, in order, what the app sends to Dart.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val sentToDart = mutableListOf<MethodCall>()

    fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(call: MethodCall) {
        sentToDart += call
    }

    /** The Dart side calls [method] on [channel]; with no handler there, it is not implemented. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null) = DartReply().also {
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), it) ?: it.notImplemented()
    }
}

/** What the Dart side reads back: "success value", "error code", "notImplemented", or null till then. */
class DartReply : MethodChannel.Result {
    var answer: String? = null

    override fun success(result: Any?) {
        answer = "success $result"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answer = "error $errorCode"
    }

    override fun notImplemented() {
        answer = "notImplemented"
    }

    override fun toString() = "$answer"
}
