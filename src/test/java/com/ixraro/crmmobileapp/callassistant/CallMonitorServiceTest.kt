/*
 * Drives the call monitor service through phone states under Robolectric and reads the overlay it
 * draws. The first test pauses the app and follows a ringing call that is missed, then a dialled
 * call whose number comes from the call log. It checks that resuming the app stops the monitor.
 * The second checks that no overlay starts while the app's process is in front, or for a number on
 * the phone's blocked list.
 */
package com.ixraro.crmmobileapp.callassistant

import android.Manifest
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.ContentValues
import android.provider.BlockedNumberContract.BlockedNumbers
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.PhoneLookup
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import com.ixraro.crmmobileapp.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class CallMonitorServiceTest {
  private val host = AppHost()
  private val telephony = shadowOf(host.app.getSystemService(TelephonyManager::class.java))

  /**
   * setCallState changes the state the shadow phone reports and informs its registered listeners;
   * idle then runs what they posted.
   */
  private fun callState(state: Int) {
    telephony.setCallState(state)
    host.idle()
  }

  private fun overlayTexts(): List<String> {
    // Services run first, so overlay starts and stops requested since the last check take effect;
    // no overlay window, or more than one, gives an empty list.
    host.runServices()
    return host.overlayWindows().singleOrNull()?.let(host::texts).orEmpty()
  }

  @Test
  fun afterTheHostPausesTheMonitorServiceDrawsTheOverlayForCalls() {
    host.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)
    ShadowSettings.setCanDrawOverlays(true)
    host.app.contentResolver.insert(ContactsContract.AUTHORITY_URI, ContentValues().apply {
      put(PhoneLookup.DISPLAY_NAME, "Ada Contact")
      put(PhoneLookup.NUMBER, "+1 555 010 4001")
    })
    host.module(CRMPhoneCallAssistantModule::class.java).startListening()
    host.activity.pause()
    // 1.4 s of looper time lets the work started by pause run before the services are collected.
    host.idle(1400)
    val monitor = host.runServices().single { it is CRMCallMonitorService }
    assertNotNull(shadowOf(monitor).lastForegroundNotification)

    // Ringing: the screening service's session gives the number, the contacts its name.
    TelecomEventRouter.onScreeningIncoming("+15550104001")
    callState(TelephonyManager.CALL_STATE_RINGING)
    assertTrue(overlayTexts().containsAll(listOf("Incoming Call", "+15550104001")))
    // The loop polls for up to 5 s of real time, sleeping 20 ms and running the main looper each
    // round.
    val deadline = System.currentTimeMillis() + 5_000
    // The name comes from a lookup thread and reaches the overlay through the main thread.
    while ("Ada Contact" !in overlayTexts() && System.currentTimeMillis() < deadline) { Thread.sleep(20); host.idle() }
    assertTrue(overlayTexts().containsAll(listOf("Ada Contact", "AC")))

    callState(TelephonyManager.CALL_STATE_IDLE)
    assertTrue(overlayTexts().containsAll(listOf("Call Disconnected", "Missed • +15550104001")))

    // Dialled with no number known: the call log gives it after the wait.
    callState(TelephonyManager.CALL_STATE_OFFHOOK)
    host.callLog("+15550104002", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis())
    // The row is dated now, after going off-hook, and 1.4 s of looper time passes before the
    // overlay is read.
    host.idle(1400)
    assertTrue(overlayTexts().containsAll(listOf("Outgoing Call", "Outgoing • +15550104002")))

    host.activity.resume()
    // The stop request made on resume is still queued, since no runServices call came after it.
    assertEquals(CRMCallMonitorService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
  }

  @Test
  fun noOverlayWhileTheAppIsInFrontOrForABlockedNumber() {
    host.grant(Manifest.permission.READ_PHONE_STATE)
    ShadowSettings.setCanDrawOverlays(true)
    // The process reports foreground importance while the activity stays resumed.
    shadowOf(host.app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(RunningAppProcessInfo().apply {
      processName = host.app.packageName
      importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }))
    // Builds and starts the monitor directly, as pausing would start it but would also send the
    // app to the background.
    Robolectric.buildService(CRMCallMonitorService::class.java).create().startCommand(0, 1)

    TelecomEventRouter.onScreeningIncoming("+15550104003")
    callState(TelephonyManager.CALL_STATE_RINGING)
    // No service start of any kind was requested, so no overlay appeared.
    assertNull(shadowOf(host.app).nextStartedService)
    callState(TelephonyManager.CALL_STATE_IDLE)

    host.activity.pause()
    // Making the app the default dialer lets the blocked-number look-up answer instead of being
    // refused.
    shadowOf(host.app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(host.app.packageName)
    host.app.contentResolver.insert(BlockedNumbers.CONTENT_URI, ContentValues().apply {
      put(BlockedNumbers.COLUMN_ORIGINAL_NUMBER, "+15550104004")
    })
    TelecomEventRouter.onScreeningIncoming("+15550104004")
    callState(TelephonyManager.CALL_STATE_RINGING)
    // 400 ms gives delayed work the chance to start an overlay before the check that none was
    // started.
    host.idle(400)
    assertNull(shadowOf(host.app).nextStartedService)
  }
}
