/*
 * Screens incoming calls so the CRM can react to them and then always lets the call through
 * unchanged. The caller's handle is reduced to digits with a leading plus, and a SIM label is
 * guessed from the phone account. The event goes to TelecomEventRouter, and an overlay is shown
 * unless the number is blank or CRMCallOverlayBlocklist lists it. The companion adds a separate
 * path that takes the newest incoming-like number from the system call log when READ_CALL_LOG is
 * granted.
 */
package com.ixraro.crmmobileapp.callassistant

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.CallLog
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.PhoneAccountHandle
import android.util.Log
import androidx.core.content.ContextCompat

class CRMCallScreeningService : CallScreeningService() {
  override fun onScreenCall(callDetails: Call.Details) {
    val handle = callDetails.handle
    val rawNumber = handle?.schemeSpecificPart?.trim().orEmpty()
    val number = normalizePhone(rawNumber)
    val simLabel = extractSimLabel(callDetails)
    Log.d(TAG, "onScreenCall handle=$handle")
    // Only the last four digits reach the log, and a blank number logs as null_or_unknown.
    Log.d(TAG, "onScreenCall extracted=${if (number.isBlank()) "null_or_unknown" else maskPhone(number)}")
    // The router is told even when the number is blank, so it hears of every screened call.
    TelecomEventRouter.onScreeningIncoming(number, simLabel, System.currentTimeMillis())
    if (number.isNotBlank() && !CRMCallOverlayBlocklist.isBlocked(this, number)) {
      CRMCallOverlayService.show(
        context = this,
        name = "Incoming Call",
        phoneLabel = number,
        subtitle = "Incoming • $number",
        sourcePhoneLabel = number,
        direction = "incoming",
        callType = "incoming",
      )
    }
    // The call is allowed on every path, after any overlay request, so screening never blocks,
    // rejects or hides a call.
    allowCall(callDetails)
  }

  private fun allowCall(callDetails: Call.Details) {
    val builder = CallResponse.Builder()
      .setDisallowCall(false)
      .setRejectCall(false)
      .setSkipCallLog(false)
      .setSkipNotification(false)
    // setSilenceCall exists only from API 29 (Q), so it is set only there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      builder.setSilenceCall(false)
    }
    // Any exception from respondToCall is ignored, so screening ends quietly.
    try {
      respondToCall(callDetails, builder.build())
    } catch (_: Exception) {
    }
  }

  /**
   * Keeps digits, and a plus only at index 0 of the trimmed text; for example, " +1 (555)
   * 010-2030" becomes "+15550102030", and a plus anywhere else is dropped.
   */
  private fun normalizePhone(value: String): String {
    val raw = value.trim()
    if (raw.isBlank()) return ""
    return buildString(raw.length) {
      raw.forEachIndexed { index, ch ->
        if (ch.isDigit() || (ch == '+' && index == 0)) append(ch)
      }
    }
  }

  private fun maskPhone(value: String): String {
    val digits = value.filter { it.isDigit() }
    if (digits.isBlank()) return "unknown"
    // For example, "+15550102030" becomes "***2030" and "123" becomes "***123".
    return if (digits.length <= 4) "***$digits" else "***${digits.takeLast(4)}"
  }

  private fun extractSimLabel(callDetails: Call.Details): String {
    return try {
      val accountHandle: PhoneAccountHandle = callDetails.accountHandle ?: return ""
      // The account id and the short component name are joined by a space and lowercased, and this
      // text is searched for slot markers.
      val signature = buildString {
        append(accountHandle.id ?: "")
        append(" ")
        append(accountHandle.componentName?.flattenToShortString() ?: "")
      }.lowercase()

      when {
        // SIM 2 is tested first, so text holding both markers gives "SIM 2"; no marker or any
        // exception gives "".
        signature.contains("sim2") || signature.contains("slot2") || signature.contains("sim 2") || signature.contains("slot 2") -> "SIM 2"
        signature.contains("sim1") || signature.contains("slot1") || signature.contains("sim 1") || signature.contains("slot 1") -> "SIM 1"
        else -> ""
      }
    } catch (_: Exception) {
      ""
    }
  }

  companion object {
    private const val TAG = "CRMCallScreeningService"
    /**
     * Default window of 180000 ms, which is three minutes on either side of the reference time.
     */
    private const val FALLBACK_WINDOW_MS = 180_000L

    fun resolveLatestIncomingNumberFallback(
      context: Context,
      aroundTimestampMs: Long = System.currentTimeMillis(),
      windowMs: Long = FALLBACK_WINDOW_MS,
    ): String {
      val hasReadCallLog = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.READ_CALL_LOG,
      ) == PackageManager.PERMISSION_GRANTED
      if (!hasReadCallLog) return ""

      return try {
        val projection = arrayOf(
          CallLog.Calls.NUMBER,
          CallLog.Calls.DATE,
          CallLog.Calls.TYPE,
        )
        // The bound is clamped at zero so a window larger than the timestamp stays non-negative;
        // rows arrive newest first.
        val minDate = (aroundTimestampMs - windowMs).coerceAtLeast(0L).toString()
        context.contentResolver.query(
          CallLog.Calls.CONTENT_URI,
          projection,
          "${CallLog.Calls.DATE} >= ?",
          arrayOf(minDate),
          "${CallLog.Calls.DATE} DESC",
        )?.use { cursor ->
          val numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER)
          val dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE)
          val typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE)

          while (cursor.moveToNext()) {
            val callTime = if (dateIndex >= 0) cursor.getLong(dateIndex) else 0L
            // Rows without a positive date are skipped.
            if (callTime <= 0L) continue
            val deltaMs = Math.abs(callTime - aroundTimestampMs)
            // The query only bounds from below, so this check also drops rows more than windowMs
            // after the reference.
            if (deltaMs > windowMs) continue

            val type = if (typeIndex >= 0) cursor.getInt(typeIndex) else -1
            // Incoming, missed, rejected and blocked calls qualify, while outgoing and other types
            // are skipped.
            val isIncomingLike =
              type == CallLog.Calls.INCOMING_TYPE ||
              type == CallLog.Calls.MISSED_TYPE ||
              type == CallLog.Calls.REJECTED_TYPE ||
              type == CallLog.Calls.BLOCKED_TYPE
            if (!isIncomingLike) continue

            val raw = if (numberIndex >= 0) cursor.getString(numberIndex) else ""
            val normalized = normalizePhone(raw)
            if (normalized.isNotBlank()) {
              // Returns the first qualifying row that has a usable number, which is the newest;
              // otherwise the result is "", as it also is for a null cursor or a thrown exception.
              return@use normalized
            }
          }
          ""
        } ?: ""
      } catch (_: Exception) {
        ""
      }
    }

    /**
     * Same rules as the instance normalizePhone, but it accepts null and treats it as blank.
     */
    private fun normalizePhone(value: String?): String {
      val raw = value?.trim().orEmpty()
      if (raw.isBlank()) return ""
      return buildString(raw.length) {
        raw.forEachIndexed { index, ch ->
          if (ch.isDigit() || (ch == '+' && index == 0)) {
            append(ch)
          }
        }
      }
    }
  }

}
