/*
 * Records call audio from the microphone into app storage and exposes start, finish and lookup
 * calls to React Native JavaScript. A start call builds a token and tries a fixed list of recorder
 * setups until one starts, then keeps the recorder, token and a session record in shared fields. A
 * finish call, given that token or falling back to the active one, stops the recorder and turns
 * the session into a file payload. The payload is stored as the last recording, sent as an event
 * and resolved to the caller. Start and finish are synchronized, and the alias methods all go
 * through them.
 */
package com.ixraro.crmmobileapp.callassistant

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Environment
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class CRMCallRecorderModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Holds what finishing needs: the output file, the epoch-millis start used for duration, and the
   * trimmed phone number, which is empty when none was given.
   */
  private data class RecordingSession(
    val token: String,
    val file: File,
    val startedAt: Long,
    val phoneNumber: String
  )

  /**
   * A null samplingRate or bitRate means the setter is skipped and the recorder's default applies;
   * extension and mimeType follow the container format.
   */
  private data class RecorderProfile(
    val source: Int,
    val format: Int,
    val encoder: Int,
    val samplingRate: Int? = null,
    val bitRate: Int? = null,
    val extension: String = "m4a",
    val mimeType: String = "audio/mp4"
  )

  /**
   * Set only after a recorder has started, and cleared together with activeToken whenever that
   * recorder is stopped.
   */
  @Volatile
  private var activeRecorder: MediaRecorder? = null

  @Volatile
  private var activeToken: String = ""

  /**
   * Keyed by token, so finish can still find a session after its recorder has been stopped
   * elsewhere.
   */
  private val sessions = ConcurrentHashMap<String, RecordingSession>()
  /**
   * Starts as an empty map, which is what callers get before any recording has finished.
   */
  @Volatile
  private var lastRecordingPayload: WritableMap = Arguments.createMap()

  override fun getName(): String = MODULE_NAME

  @ReactMethod
  @Synchronized
  fun startCallRecording(payload: ReadableMap?, promise: Promise) {
    if (!hasRecordPermission()) {
      promise.reject("permission_denied", "RECORD_AUDIO permission is not granted")
      return
    }

    // Only one recorder runs at a time, so a new start ends the previous recording without
    // reporting it.
    if (activeRecorder != null) {
      stopCurrentSilently()
    }

    try {
      val token = UUID.randomUUID().toString()
      // A missing payload or phoneNumber becomes an empty string, never null.
      val phoneNumber = payload?.getString("phoneNumber")?.trim().orEmpty()
      val started = startRecorderWithFallback(token)
      val profile = started.profile
      val outputFile = started.file
      val session = RecordingSession(
        token = token,
        file = outputFile,
        startedAt = System.currentTimeMillis(),
        phoneNumber = phoneNumber
      )
      sessions[token] = session

      val result = Arguments.createMap().apply {
        putString("token", token)
        putString("sessionId", token)
        putString("startedAt", isoNow())
        putString("phoneNumber", phoneNumber)
        putString("mimeType", profile.mimeType)
      }
      promise.resolve(result)
    } catch (error: Exception) {
      // Clears any recorder state that the failed start left behind before the error is reported.
      stopCurrentSilently()
      promise.reject("start_failed", error.message, error)
    }
  }

  @ReactMethod
  fun startRecording(payload: ReadableMap?, promise: Promise) {
    startCallRecording(payload, promise)
  }

  @ReactMethod
  @Synchronized
  fun finishCallRecording(payload: ReadableMap?, promise: Promise) {
    val payloadToken = payload?.getString("token")?.trim().orEmpty()
    // With no token in the payload, this finishes whichever recording is active.
    val token = if (payloadToken.isNotBlank()) payloadToken else activeToken
    if (token.isBlank()) {
      promise.resolve(lastRecordingPayload.copy())
      return
    }

    try {
      val recorder = activeRecorder
      // A token for an older session leaves the current recorder running and only closes that
      // session's record.
      if (recorder != null && activeToken == token) {
        // Each release step is guarded on its own, so a failing stop, which MediaRecorder raises
        // when no audio was captured, still lets reset and release run.
        try { recorder.stop() } catch (_: Exception) {}
        try { recorder.reset() } catch (_: Exception) {}
        try { recorder.release() } catch (_: Exception) {}
        activeRecorder = null
        activeToken = ""
      }

      val session = sessions.remove(token)
      // Unknown or already finished tokens do not fail; they return the last known recording
      // instead.
      if (session == null) {
        promise.resolve(lastRecordingPayload.copy())
        return
      }

      val next = buildRecordingPayload(session)
      lastRecordingPayload = next
      // A map handed to JavaScript is consumed, so the event and the promise each get a copy and
      // the stored payload stays whole.
      emitRecordingEvent(next.copy())
      promise.resolve(next.copy())
    } catch (error: Exception) {
      promise.reject("finish_failed", error.message, error)
    }
  }

  @ReactMethod
  fun stopCallRecording(payload: ReadableMap?, promise: Promise) {
    finishCallRecording(payload, promise)
  }

  @ReactMethod
  fun stopRecording(payload: ReadableMap?, promise: Promise) {
    finishCallRecording(payload, promise)
  }

  @ReactMethod
  fun getLastRecording(payload: ReadableMap?, promise: Promise) {
    promise.resolve(lastRecordingPayload.copy())
  }

  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit

  private fun hasRecordPermission(): Boolean {
    val permissionState = ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO)
    return permissionState == PackageManager.PERMISSION_GRANTED
  }

  private fun createOutputFile(token: String): File {
    val directory = reactContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
      ?: File(reactContext.filesDir, "recordings")
    if (!directory.exists()) {
      directory.mkdirs()
    }
    return File(directory, "call-$token-${System.currentTimeMillis()}.m4a")
  }

  /**
   * Prefers the app's external Music directory, falling back to an internal "recordings" folder; a
   * name looks like call-<token>-<millis>.3gp.
   */
  private fun createOutputFile(token: String, extension: String): File {
    val directory = reactContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
      ?: File(reactContext.filesDir, "recordings")
    if (!directory.exists()) {
      directory.mkdirs()
    }
    return File(directory, "call-$token-${System.currentTimeMillis()}.$extension")
  }

  // Recorder configurations, tried in this order until one starts.
  private fun candidateProfiles(): List<RecorderProfile> {
    // Goes from high-quality AAC to lower rates and other audio sources, ending with AMR-NB in
    // 3GP, which older devices accept.
    val list = mutableListOf(
      RecorderProfile(
        source = MediaRecorder.AudioSource.MIC,
        format = MediaRecorder.OutputFormat.MPEG_4,
        encoder = MediaRecorder.AudioEncoder.AAC,
        samplingRate = 44100,
        bitRate = 128000,
        extension = "m4a",
        mimeType = "audio/mp4"
      ),
      RecorderProfile(
        source = MediaRecorder.AudioSource.MIC,
        format = MediaRecorder.OutputFormat.MPEG_4,
        encoder = MediaRecorder.AudioEncoder.AAC,
        samplingRate = 22050,
        bitRate = 64000,
        extension = "m4a",
        mimeType = "audio/mp4"
      )
    )

    list.add(
      RecorderProfile(
        source = MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        format = MediaRecorder.OutputFormat.MPEG_4,
        encoder = MediaRecorder.AudioEncoder.AAC,
        samplingRate = 16000,
        bitRate = 48000,
        extension = "m4a",
        mimeType = "audio/mp4"
      )
    )

    list.add(
      RecorderProfile(
        source = MediaRecorder.AudioSource.VOICE_RECOGNITION,
        format = MediaRecorder.OutputFormat.THREE_GPP,
        encoder = MediaRecorder.AudioEncoder.AMR_NB,
        extension = "3gp",
        mimeType = "audio/3gpp"
      )
    )

    list.add(
      RecorderProfile(
        source = MediaRecorder.AudioSource.MIC,
        format = MediaRecorder.OutputFormat.THREE_GPP,
        encoder = MediaRecorder.AudioEncoder.AMR_NB,
        extension = "3gp",
        mimeType = "audio/3gpp"
      )
    )

    return list
  }

  private data class StartedRecorder(
    val profile: RecorderProfile,
    val file: File
  )

  private fun startRecorderWithFallback(token: String): StartedRecorder {
    var lastError: Exception? = null

    for (profile in candidateProfiles()) {
      // Each attempt gets a new file, because the timestamp in the name is read again.
      val outputFile = createOutputFile(token, profile.extension)
      var recorder: MediaRecorder? = null
      try {
        recorder = MediaRecorder()
        // MediaRecorder requires this order: source, then format, then encoder and its options,
        // then output file, prepare and start; a call out of order throws.
        recorder.apply {
          setAudioSource(profile.source)
          setOutputFormat(profile.format)
          setAudioEncoder(profile.encoder)
          profile.samplingRate?.let { setAudioSamplingRate(it) }
          profile.bitRate?.let { setAudioEncodingBitRate(it) }
          setOutputFile(outputFile.absolutePath)
          prepare()
          start()
        }

        // Shared fields are set only after start succeeds, so a failed attempt never leaves a
        // half-built recorder active.
        activeRecorder = recorder
        activeToken = token
        return StartedRecorder(profile = profile, file = outputFile)
      } catch (error: Exception) {
        lastError = error
        // The failed recorder is released and its partial file deleted before the next profile is
        // tried.
        try { recorder?.reset() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        if (outputFile.exists()) {
          outputFile.delete()
        }
      }
    }

    /**
     * Reached only after every profile failed, and then it throws the error from the last attempt.
     */
    throw lastError ?: IllegalStateException("No compatible recorder profile available")
  }

  private fun buildRecordingPayload(session: RecordingSession): WritableMap {
    val endedAt = System.currentTimeMillis()
    // Whole seconds, truncated: 65,400 ms gives 65.4 and then 65; coerceAtLeast keeps a clock set
    // backwards from giving a negative value.
    val durationSeconds = ((endedAt - session.startedAt) / 1000.0).toInt().coerceAtLeast(0)
    val sizeBytes = if (session.file.exists()) session.file.length() else 0L
    val uri = "file://${session.file.absolutePath}"
    // The MIME type is read from the file's extension, matched without regard to case; any
    // extension but "3gp" yields audio/mp4.
    val mimeType = if (session.file.extension.equals("3gp", true)) "audio/3gpp" else "audio/mp4"

    // Each value is stored under two key names, and numbers go in as doubles to match JavaScript
    // numbers.
    return Arguments.createMap().apply {
      putString("uri", uri)
      putString("fileUri", uri)
      putString("path", session.file.absolutePath)
      putString("filePath", session.file.absolutePath)
      putString("name", session.file.name)
      putString("fileName", session.file.name)
      putString("mimeType", mimeType)
      putString("type", mimeType)
      putDouble("durationSeconds", durationSeconds.toDouble())
      putDouble("duration", durationSeconds.toDouble())
      putDouble("sizeBytes", sizeBytes.toDouble())
      putDouble("size", sizeBytes.toDouble())
      putString("phoneNumber", session.phoneNumber)
      putString("startedAt", isoFromMillis(session.startedAt))
      putString("endedAt", isoFromMillis(endedAt))
    }
  }

  private fun emitRecordingEvent(payload: WritableMap) {
    // Without a live React instance the event is dropped, but the payload is still kept as the
    // last recording.
    if (!reactContext.hasActiveReactInstance()) {
      return
    }

    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_NAME, payload)
  }

  /**
   * The steps run one by one with their errors swallowed, so the shared fields are always cleared
   * even if the recorder is broken.
   */
  private fun stopCurrentSilently() {
    try {
      activeRecorder?.stop()
    } catch (_: Exception) {
    }
    try {
      activeRecorder?.reset()
    } catch (_: Exception) {
    }
    try {
      activeRecorder?.release()
    } catch (_: Exception) {
    }
    activeRecorder = null
    activeToken = ""
  }

  private fun isoNow(): String = isoFromMillis(System.currentTimeMillis())

  private fun isoFromMillis(value: Long): String {
    // A new formatter is built on each call, since SimpleDateFormat is not thread-safe; the
    // literal 'Z' is right because the zone is UTC, so 0 formats as 1970-01-01T00:00:00.000Z.
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }
    return formatter.format(Date(value))
  }

  companion object {
    /**
     * JavaScript finds the module under MODULE_NAME and subscribes to EVENT_NAME to get finished
     * recordings.
     */
    private const val MODULE_NAME = "CRMCallRecorder"
    private const val EVENT_NAME = "CRMCallRecordingEvent"
  }
}
