/*
 * Records short microphone clips for a Flutter client over a method channel and saves them as mono
 * AAC files in a cache folder. A "start" call keeps its result in pendingStart until microphone
 * permission is known, and then startVoice builds and starts a MediaRecorder. "stop", "cancel",
 * the duration limit and the lifecycle callbacks all go through stopVoice, which releases the
 * recorder and either keeps or deletes the file. The fields recorder, recordingFile and
 * pendingStart are shared between these paths and show whether a start is waiting or a recording
 * is running.
 */
package com.obsavo.obsavo

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.UUID

class MainActivity : FlutterActivity() {
    private lateinit var voiceChannel: MethodChannel
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var pendingStart: MethodChannel.Result? = null
    /**
     * Limit in seconds, set by each "start" call and applied when the recorder is configured.
     */
    private var recordingLimit = 30
    /**
     * Set by onStart and onStop; while it is false, starts are refused or cancelled.
     */
    private var foreground = true

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        voiceChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.obsavo/voice_recording",
        )

        // Remove recordings older than an hour left over from earlier sessions.
        voiceDirectory().listFiles()
            ?.filter { it.lastModified() < System.currentTimeMillis() - 60 * 60 * 1000 }
            ?.forEach { it.delete() }

        voiceChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // Only one start may be in progress: a request is refused while a permission
                    // request is waiting, a recorder is running, or the activity is stopped.
                    if (pendingStart != null || recorder != null || !foreground) {
                        result.error("recording_busy", "Recording is not available right now.", null)
                        return@setMethodCallHandler
                    }

                    // A missing maxSeconds means 30, and the value is clamped, so 90 becomes 30
                    // and 0 becomes 1.
                    recordingLimit = (call.argument<Int>("maxSeconds") ?: 30).coerceIn(1, 30)
                    // The result is stored before the permission check so that either startVoice
                    // or onRequestPermissionsResult answers it, whichever path runs.
                    pendingStart = result
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED
                    ) {
                        startVoice()
                    } else {
                        requestPermissions(
                            arrayOf(Manifest.permission.RECORD_AUDIO),
                            MICROPHONE_PERMISSION_REQUEST,
                        )
                    }
                }

                "stop" -> result.success(stopVoice(false)?.absolutePath)
                "cancel" -> {
                    cancelVoice()
                    result.success(null)
                }

                // Returns a uniquely named cache path for playback audio.
                "playbackPath" -> result.success(
                    File(voiceDirectory(), "${UUID.randomUUID()}.mp3").absolutePath,
                )

                else -> result.notImplemented()
            }
        }
    }

    /**
     * mkdirs runs on every call, so the folder exists again even after the cache has been cleared.
     */
    private fun voiceDirectory(): File = File(cacheDir, "voice-practice").apply { mkdirs() }

    private fun startVoice() {
        val result = pendingStart ?: return
        // Clearing pendingStart first means the stored result is answered only once.
        pendingStart = null
        if (!foreground) {
            result.error("recording_cancelled", "Recording was cancelled.", null)
            return
        }

        // Deletes a clip kept from an earlier run, such as one stopped by the duration limit and
        // never collected.
        recordingFile?.delete()
        val file = File(voiceDirectory(), "${UUID.randomUUID()}.m4a")
        val candidate = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(this)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
        } catch (_: Exception) {
            result.error("recording_failed", "Could not initialize the microphone.", null)
            return
        }

        try {
            candidate.setAudioSource(MediaRecorder.AudioSource.MIC)
            candidate.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            candidate.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            candidate.setAudioSamplingRate(16_000)
            candidate.setAudioChannels(1)
            candidate.setAudioEncodingBitRate(64_000)
            // The limit is in milliseconds here, so 30 seconds becomes 30000.
            candidate.setMaxDuration(recordingLimit * 1_000)
            candidate.setOutputFile(file.absolutePath)
            candidate.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    // With notify false, recordingFile is kept, so a later "stop" call still
                    // returns this clip.
                    stopVoice(discard = false, notify = false)
                    voiceChannel.invokeMethod("limitReached", null)
                }
            }
            candidate.prepare()
            // The file and recorder are stored only after prepare succeeds, so a failed setup
            // leaves no half-built state.
            recordingFile = file
            recorder = candidate
            candidate.start()
            result.success(null)
        } catch (_: Exception) {
            recorder = null
            candidate.release()
            file.delete()
            recordingFile = null
            result.error("recording_failed", "Could not start the microphone.", null)
        }
    }

    private fun stopVoice(discard: Boolean, notify: Boolean = true): File? {
        val candidate = recorder
        // The field is cleared before stopping, so a second call skips the recorder block and goes
        // straight to the file handling.
        recorder = null
        if (candidate != null) {
            try {
                candidate.stop()
            } catch (_: RuntimeException) {
                // stop throws when no valid audio was captured, for example right after starting;
                // deleting the partial file makes the exists check below return null.
                recordingFile?.delete()
            } finally {
                candidate.release()
            }
        }

        val file = recordingFile
        if (discard) {
            file?.delete()
            recordingFile = null
            return null
        }
        // A normal stop gives up the file reference and passes the file to the caller; a limit
        // stop keeps it for the next "stop" call.
        if (notify) recordingFile = null
        // Only a non-empty, existing recording is handed back.
        return file?.takeIf { it.exists() && it.length() > 0 }
    }

    private fun cancelVoice() {
        // Answers any start that is still waiting for permission before the recording is
        // discarded.
        pendingStart?.error("recording_cancelled", "Recording was cancelled.", null)
        pendingStart = null
        stopVoice(discard = true)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MICROPHONE_PERMISSION_REQUEST) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial.
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                startVoice()
            } else {
                pendingStart?.error(
                    "microphone_denied",
                    "Allow microphone access in Settings to use Voice Practice.",
                    null,
                )
                pendingStart = null
            }
        }
    }

    override fun onStart() {
        super.onStart()
        foreground = true
    }

    override fun onStop() {
        foreground = false
        cancelVoice()
        // The channel may not be set up yet if the engine was never configured.
        if (::voiceChannel.isInitialized) {
            voiceChannel.invokeMethod("cancelled", null)
        }
        super.onStop()
    }

    override fun onDestroy() {
        cancelVoice()
        if (::voiceChannel.isInitialized) {
            // Detaching the handler stops calls from reaching an activity that is being destroyed.
            voiceChannel.setMethodCallHandler(null)
        }
        super.onDestroy()
    }

    private companion object {
        /**
         * Matches the permission answer in onRequestPermissionsResult to the request made by
         * "start".
         */
        const val MICROPHONE_PERMISSION_REQUEST = 7_521
    }
}
