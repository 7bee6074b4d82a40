/*
 * Drives MainActivity under Robolectric while playing the Dart side: each test calls methods on
 * the voice recording channel through the messenger's callFromDart and reads the reply as "success
 * value", "error code" or "notImplemented" text. A fresh controller is built per test, and launch
 * must run first, since setup creates the engine and registers the channel. reply hands back the
 * live DartReply, so an answer held back for a permission request can be read after
 * answerPermission. The private recorder is read by reflection to check its settings and to write
 * bytes into its output file.
 */
package com.obsavo.obsavo

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.*
import android.media.MediaRecorder
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Only valid after launch, since flutterEngine is set during onCreate.
     */
    private val activity get() = controller.get()
    private val dart get() = activity.flutterEngine.dartExecutor.binaryMessenger

    private fun launch(microphoneAllowed: Boolean = true) {
        // With the grant in place before setup, start answers at once; without it, start waits for
        // answerPermission.
        if (microphoneAllowed) shadowOf(app).grantPermissions(RECORD_AUDIO)
        controller.setup()
    }

    /** The Dart side's call; its reply can come later, as for a held start. */
    private fun reply(method: String, arguments: Any? = null) =
        dart.callFromDart("com.obsavo/voice_recording", method, arguments)

    /**
     * Stringifies at once, so a reply still held reads "null".
     */
    private fun call(method: String, arguments: Any? = null) = "${reply(method, arguments)}"

    /** Answers the permission request through the framework, as the system's dialog does. */
    private fun answerPermission(granted: Boolean) {
        // The shadow's permission state is set before the result is delivered, so the two agree.
        if (granted) shadowOf(app).grantPermissions(RECORD_AUDIO)
        // The permission request arrives as an activity started for result; this takes the next
        // one.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7521, request.requestCode)
        // The names and results arrays pair by index: one permission, one result.
        val answer = Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(RECORD_AUDIO))
            .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
    }

    /**
     * The field name must match MainActivity's private field, or the reflective read fails.
     */
    private fun recorder() = shadowOf(ReflectionHelpers.getField<MediaRecorder>(activity, "recorder"))

    /** Robolectric's MediaRecorder writes no audio: these bytes stand for the recorded sound. */
    private fun speak() = File(recorder().outputPath).apply { writeBytes(ByteArray(8)) }

    @Test
    fun launchRegistersTheChannelAndDeletesFilesOlderThanAnHour() {
        val old = File(app.cacheDir, "voice-practice/old.m4a").apply { parentFile!!.mkdirs(); writeText("old") }
        // 61 minutes back puts it just past the one-hour cutoff; recent keeps the current time.
        old.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000)
        val recent = File(old.parentFile, "recent.m4a").apply { writeText("recent") }
        launch()
        assertFalse(old.exists())
        assertTrue(recent.exists())
        assertTrue(call("playbackPath").startsWith("success "))
        // An unhandled method such as pause falls through to notImplemented.
        assertEquals("notImplemented", call("pause"))
    }

    @Test
    fun startThenStopRecordsAnM4aFile() {
        launch()
        assertEquals("success null", call("start", mapOf("maxSeconds" to 10)))
        val recorder = recorder()
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.audioSource)
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.outputFormat)
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.audioEncoder)
        // 10 seconds becomes 10_000 ms.
        assertEquals(10_000, recorder.maxDuration)
        // Only a recording that is not empty is handed back.
        File(recorder.outputPath).createNewFile()
        assertEquals("success null", call("stop"))
        // Succeeds because stop ended the previous recording.
        call("start")
        val file = speak()
        assertTrue(file.name.endsWith(".m4a"))
        assertEquals("success ${file.absolutePath}", call("stop"))
    }

    @Test
    fun maxSecondsDefaultsTo30AndIsClampedTo1To30() {
        launch()
        // null takes the 30 s default; 90 is cut to 30 s; 0 is raised to 1 s.
        for ((arguments, milliseconds) in listOf(
            null to 30_000,
            mapOf("maxSeconds" to 90) to 30_000,
            mapOf("maxSeconds" to 0) to 1_000,
        )) {
            call("start", arguments)
            assertEquals(milliseconds, recorder().maxDuration)
            // Cancel between rounds, or the next start is refused as busy.
            call("cancel")
        }
    }

    @Test
    fun startAsksForTheMicrophoneAndAnswersOnTheReply() {
        launch(microphoneAllowed = false)
        // Stays unanswered until the permission result arrives.
        val denied = reply("start")
        answerPermission(granted = false)
        assertEquals("error microphone_denied", "$denied")

        val granted = reply("start")
        assertEquals("null", "$granted")
        answerPermission(granted = true)
        assertEquals("success null", "$granted")
    }

    @Test
    fun startIsRefusedWhilePendingOrRecording() {
        launch(microphoneAllowed = false)
        call("start")
        // Busy while the permission request is pending, then again once recording.
        assertEquals("error recording_busy", call("start"))
        answerPermission(granted = true)
        assertEquals("error recording_busy", call("start"))
    }

    @Test
    fun durationLimitStopsRecordingAndStopStillRepliesTheFile() {
        launch()
        call("start", mapOf("maxSeconds" to 5))
        val file = speak()
        // Simulates the recorder reaching its limit: the activity tells Dart "limitReached" and
        // keeps the file for stop.
        recorder().infoListener.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        assertEquals(listOf("limitReached"), dart.sentToDart.map { it.method })
        assertEquals("success ${file.absolutePath}", call("stop"))
    }

    @Test
    fun cancelAnswersAHeldStartAndDeletesTheRecording() {
        launch(microphoneAllowed = false)
        val held = reply("start")
        assertEquals("success null", call("cancel"))
        // Cancel answers the held start with recording_cancelled.
        assertEquals("error recording_cancelled", "$held")

        shadowOf(app).grantPermissions(RECORD_AUDIO)
        call("start")
        val file = speak()
        assertEquals("success null", call("cancel"))
        assertFalse(file.exists())
    }

    @Test
    fun playbackPathRepliesANewMp3Path() {
        launch()
        val first = call("playbackPath")
        assertTrue(first.endsWith(".mp3"))
        // Each call yields a fresh path.
        assertNotEquals(first, call("playbackPath"))
    }

    @Test
    fun backgroundCancelsAndDestroyRemovesTheHandler() {
        launch()
        call("start")
        val file = speak()
        // Going to the background cancels the recording, notifies Dart with "cancelled" and
        // deletes the file.
        controller.pause().stop()
        assertEquals(listOf("cancelled"), dart.sentToDart.map { it.method })
        assertFalse(file.exists())
        // While stopped, start is refused until controller.start().
        assertEquals("error recording_busy", call("start"))
        controller.start()
        assertEquals("success null", call("start"))
        controller.stop().destroy()
        // Once destroyed, the handler is gone and the messenger falls back to notImplemented.
        assertEquals("notImplemented", call("playbackPath"))
    }
}
