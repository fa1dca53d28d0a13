package com.ixraro.crmmobileapp.callassistant

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import androidx.core.content.ContextCompat

/**
 * Watches the call log for one window at a time: when a row of the window's direction, from its
 * start time on and with a usable number, is there, the newest such number goes once to
 * onNumberResolved on the main thread. The window ends there, after durationMs, or on stop(); close() ends the watcher for good.
 */
class CallLogWatcher(
  private val context: Context,
  private val log: (String) -> Unit,
) {
  private val mainHandler = Handler(Looper.getMainLooper())
  private var observer: ContentObserver? = null
  private var expiry: Runnable? = null
  private var closed = false

  @Synchronized
  fun startWindow(
    sessionId: String,
    direction: String,
    startTimeMs: Long,
    durationMs: Long,
    onNumberResolved: (String) -> Unit,
  ) {
    stop()
    if (closed) return
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
      log("calllog watcher skipped session=$sessionId reason=no_read_call_log")
      return
    }
    val callType = if (direction == "outgoing") CallLog.Calls.OUTGOING_TYPE else CallLog.Calls.INCOMING_TYPE
    val windowObserver = object : ContentObserver(mainHandler) {
      override fun onChange(selfChange: Boolean) {
        val number = latestNumber(callType, startTimeMs)
        // A change that comes after the window ended, or brings no usable row, is ignored.
        if (number.isBlank() || !endWindow(this)) return
        log("calllog watcher resolved session=$sessionId")
        onNumberResolved(number)
      }
    }
    val timeout = Runnable {
      if (endWindow(windowObserver)) log("calllog watcher expired session=$sessionId")
    }
    observer = windowObserver
    expiry = timeout
    context.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, windowObserver)
    mainHandler.postDelayed(timeout, durationMs)
    log("calllog watcher started session=$sessionId direction=$direction durationMs=$durationMs")
  }

  /**
   * Ends the open window, if any; a later startWindow opens a new one.
   */
  @Synchronized
  fun stop() {
    observer?.let { context.contentResolver.unregisterContentObserver(it) }
    expiry?.let { mainHandler.removeCallbacks(it) }
    observer = null
    expiry = null
  }

  @Synchronized
  fun close() {
    stop()
    closed = true
  }

  /** Ends the window only if windowObserver still owns it, so a number is handed on once. */
  @Synchronized
  private fun endWindow(windowObserver: ContentObserver): Boolean {
    if (observer !== windowObserver) return false
    stop()
    return true
  }

  private fun latestNumber(callType: Int, startTimeMs: Long): String {
    return try {
      context.contentResolver.query(
        CallLog.Calls.CONTENT_URI,
        arrayOf(CallLog.Calls.NUMBER),
        "${CallLog.Calls.TYPE} = ? AND ${CallLog.Calls.DATE} >= ?",
        arrayOf(callType.toString(), startTimeMs.toString()),
        "${CallLog.Calls.DATE} DESC"
      )?.use { cursor ->
        while (cursor.moveToNext()) {
          // Digits, and '+' only in front, as the rest of the call assistant keeps numbers.
          val number = cursor.getString(0)?.trim().orEmpty()
            .filterIndexed { index, ch -> ch.isDigit() || (ch == '+' && index == 0) }
          if (number.any { it.isDigit() }) return@use number
        }
        ""
      } ?: ""
    } catch (_: Exception) {
      ""
    }
  }
}
