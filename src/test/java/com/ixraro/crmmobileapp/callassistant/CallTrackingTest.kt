/*
 * Feeds phone-state broadcasts and call-log rows through AppHost and checks the CRMPhoneCallEvent
 * maps the assistant module emits while listening. Ringing or off-hook leads to an incoming or
 * outgoing event, then call-started, and idle leads to call-ended with a call type and duration.
 * Numbers are normalised. An unknown number is filled in from the call log when READ_CALL_LOG is
 * granted, during the call or at its end. Session state lives in the shared CallSessionManager and
 * TelecomEventRouter objects, which some tests drive or read directly. CallLogWatcher is also
 * tested on its own: each window hands over one row of its direction inside its time span, and
 * nothing after stop or close.
 */
package com.ixraro.crmmobileapp.callassistant

import android.Manifest
import android.provider.CallLog
import android.telephony.TelephonyManager.EXTRA_STATE_IDLE
import android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK
import android.telephony.TelephonyManager.EXTRA_STATE_RINGING
import com.ixraro.crmmobileapp.AppHost
import com.ixraro.crmmobileapp.TestPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallTrackingTest {
  private val host = AppHost()
  private val module = host.module(CRMPhoneCallAssistantModule::class.java)

  /**
   * READ_PHONE_STATE is always needed. Callers add READ_CALL_LOG when the test relies on call-log
   * lookups.
   */
  private fun listening(vararg extra: String) {
    host.grant(Manifest.permission.READ_PHONE_STATE, *extra)
    module.startListening()
  }

  private fun callEvents() = host.events.filter { it.first == "CRMPhoneCallEvent" }.map { it.second }

  @Test
  fun foregroundIncomingCallsEmitMissedOrAnsweredWithDuration() {
    listening()
    host.phoneState(EXTRA_STATE_RINGING, "+1 555 010 1001")
    // Ringing straight to idle ends the first call as missed, with 0 seconds.
    host.phoneState(EXTRA_STATE_IDLE)
    host.phoneState(EXTRA_STATE_RINGING, "+1 555 010 1002")
    host.phoneState(EXTRA_STATE_OFFHOOK)
    // The sleep makes the answered call last over a second, so call-ended reports durationSeconds
    // 1.
    Thread.sleep(1100)
    host.phoneState(EXTRA_STATE_IDLE)

    val events = callEvents()
    assertEquals(listOf("incoming", "call-ended", "incoming", "call-started", "call-ended"), events.map { it["type"] })
    assertEquals("+15550101001", events[0]["phoneNumber"])
    assertEquals("missed", events[1]["callType"])
    assertEquals(0, events[1]["durationSeconds"])
    assertEquals("+15550101002", events[4]["phoneNumber"])
    assertEquals("incoming", events[4]["callType"])
    assertEquals(1, events[4]["durationSeconds"])
  }

  @Test
  fun ringingCopyThatCarriesTheNumberIsNotDroppedAsARepeat() {
    // With call-log access the platform sends each phone-state broadcast twice; here the copy without the number comes first.
    listening(Manifest.permission.READ_CALL_LOG)
    // The copy without a number still emits an incoming event with an empty phoneNumber.
    host.phoneState(EXTRA_STATE_RINGING)
    // The copy with the number differs from the first, so it is emitted rather than suppressed as
    // a repeat.
    host.phoneState(EXTRA_STATE_RINGING, "+1 555 010 1012")
    host.phoneState(EXTRA_STATE_OFFHOOK)
    // The two off-hook copies give a single call-started, which carries the number learned while
    // ringing.
    host.phoneState(EXTRA_STATE_OFFHOOK, "+1 555 010 1012")

    val events = callEvents()
    assertEquals(listOf("incoming", "incoming", "call-started"), events.map { it["type"] })
    assertEquals(listOf("", "+15550101012", "+15550101012"), events.map { it["phoneNumber"] })
  }

  @Test
  fun outgoingCallTakesPlacedNumberAndSimLabelFromCallLogAtItsEnd() {
    listening(Manifest.permission.READ_CALL_LOG)
    // placeCall records the outgoing number before off-hook, so the first event's numberSource is
    // "new_outgoing_broadcast".
    module.placeCall("+1 555 010 1003", TestPromise())
    host.phoneState(EXTRA_STATE_OFFHOOK)
    // The row's accountId "sim2_account" becomes the simLabel "SIM 2" on call-ended.
    host.callLog("+15550101003", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis(), accountId = "sim2_account")
    // Lets the queued call-log callbacks run before the call ends.
    host.idle()
    host.phoneState(EXTRA_STATE_IDLE)

    val events = callEvents()
    assertEquals(listOf("outgoing", "call-started", "call-ended"), events.map { it["type"] })
    assertEquals("new_outgoing_broadcast", events[0]["numberSource"])
    assertEquals("+15550101003", events[2]["phoneNumber"])
    assertEquals("outgoing", events[2]["callType"])
    assertEquals("SIM 2", events[2]["simLabel"])
  }

  @Test
  fun callEndedFallsBackToCallLogNumberWhenNoneWasKnown() {
    listening(Manifest.permission.READ_CALL_LOG)
    host.phoneState(EXTRA_STATE_RINGING)
    // Ringing gave no number, so call-ended takes it from this missed row, with numberSource
    // "calllog_fallback".
    host.callLog("+15550101004", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis())
    host.phoneState(EXTRA_STATE_IDLE)

    val ended = callEvents().last()
    assertEquals("+15550101004", ended["phoneNumber"])
    assertEquals("calllog_fallback", ended["numberSource"])
    assertEquals("missed", ended["callType"])
  }

  @Test
  fun stopListeningEndsEventsAndTheMonitorService() {
    listening()
    // Stopping before any broadcast means the ringing below emits nothing.
    module.stopListening()
    host.phoneState(EXTRA_STATE_RINGING, "+15550101005")

    assertTrue(callEvents().isEmpty())
    // stopListening also stops CRMCallMonitorService.
    assertEquals(CRMCallMonitorService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
  }

  @Test
  fun outgoingNumberResolvedFromCallLogDuringTheCall() {
    listening(Manifest.permission.READ_CALL_LOG)
    // Off-hook with no known number opens an outgoing session with an empty phoneNumber.
    host.phoneState(EXTRA_STATE_OFFHOOK)
    val session = CallSessionManager.getCurrent()!!
    assertEquals("", callEvents()[0]["phoneNumber"])

    host.callLog("+1 555 010 1006", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis())
    // The row found during the call emits a second call-started with the resolved number. The
    // session keeps its id and takes the number.
    host.idle()

    val resolved = callEvents().last()
    assertEquals("call-started", resolved["type"])
    assertEquals("+15550101006", resolved["phoneNumber"])
    assertEquals("calllog_resolved_session_window", resolved["numberSource"])
    assertEquals("+15550101006", CallSessionManager.getCurrent()!!.phoneNumber)
    assertEquals(session.sessionId, CallSessionManager.getCurrent()!!.sessionId)
  }

  @Test
  fun staleResolvedNumberIsDroppedAfterTheCallEnded() {
    // Opens an outgoing session directly through the router, then ends it.
    val session = TelecomEventRouter.onTelephonyState(2, "outgoing", "", callType = "outgoing")!!
    TelecomEventRouter.onCallEnded()

    // A number resolved after the end is dropped: the call returns null and the ended session
    // keeps its empty number.
    assertNull(TelecomEventRouter.onNumberResolved(session.sessionId, "+15550101007"))
    assertFalse(CallSessionManager.isSessionActive(session.sessionId))
    assertEquals("", CallSessionManager.getCurrent()!!.phoneNumber)
  }

  @Test
  fun callLogWatcherHandsOneNumberOfItsDirectionUntilItExpiresOrStops() {
    host.grant(Manifest.permission.READ_CALL_LOG)
    val numbers = mutableListOf<String>()
    val watcher = CallLogWatcher(host.app) {}
    val start = System.currentTimeMillis()
    // Opens a 5,000 ms window, from start, for outgoing rows.
    watcher.startWindow("s1", "outgoing", start, 5_000) { numbers += it }
    host.callLog("5550101008", CallLog.Calls.INCOMING_TYPE, start)
    // The incoming row is ignored for its direction, and the outgoing row 60 s before start is
    // ignored for its time.
    host.callLog("5550101009", CallLog.Calls.OUTGOING_TYPE, start - 60_000)
    host.idle()
    // The first matching row is handed over normalised, as "+15550101010".
    host.callLog("+1 555-010-1010", CallLog.Calls.OUTGOING_TYPE, start)
    host.idle()
    // Later matching rows are ignored, since each window hands over one number.
    host.callLog("5550101011", CallLog.Calls.OUTGOING_TYPE, start + 1)
    host.idle()
    assertEquals(listOf("+15550101010"), numbers)

    watcher.startWindow("s2", "outgoing", start, 5_000) { numbers += it }
    // Idling 5,001 ms expires window s2 before its row arrives.
    host.idle(5_001)
    host.callLog("5550101012", CallLog.Calls.OUTGOING_TYPE, start + 2)
    watcher.startWindow("s3", "outgoing", start, 5_000) { numbers += it }
    // stop cancels window s3 before its row.
    watcher.stop()
    host.callLog("5550101013", CallLog.Calls.OUTGOING_TYPE, start + 3)
    watcher.close()
    // After close, even a newly started window receives nothing.
    watcher.startWindow("s4", "outgoing", start, 5_000) { numbers += it }
    host.callLog("5550101014", CallLog.Calls.OUTGOING_TYPE, start + 4)
    host.idle()
    assertEquals(listOf("+15550101010"), numbers)
  }
}
