/*
 * Runs one recording session end to end and prints each reply: a playback path, a 10-second start,
 * a stop whose file size is printed, a start then cancel, and finally backgrounding. It ends by
 * listing the methods the app sent to Dart. Microphone permission is granted before setup, so each
 * start answers at once.
 */
package com.obsavo.obsavo

import android.Manifest
import android.media.MediaRecorder
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The start: Robolectric launches MainActivity and this plays the Dart side, printing what comes back. */
@RunWith(RobolectricTestRunner::class)
class VoicePracticeExample {
    @Test
    fun run() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = controller.get().flutterEngine.dartExecutor.binaryMessenger
        fun call(method: String, arguments: Any? = null) =
            dart.callFromDart("com.obsavo/voice_recording", method, arguments).also { println("$method -> $it") }

        call("playbackPath")
        call("start", mapOf("maxSeconds" to 10))
        // Robolectric's MediaRecorder writes no audio: these bytes stand for the recorded sound.
        val recorder = ReflectionHelpers.getField<MediaRecorder>(controller.get(), "recorder")
        File(shadowOf(recorder).outputPath).writeBytes(ByteArray(64))
        // Stop answers "success <path>"; stripping the prefix gives the file whose length is
        // printed, the 64 bytes written above.
        println("  ${File(call("stop").answer!!.removePrefix("success ")).length()} bytes")
        call("start")
        call("cancel")
        // Going to the background while nothing is recording, after the cancel.
        controller.pause().stop()
        println("sent to the Dart side: ${dart.sentToDart.map { it.method }}")
    }
}
