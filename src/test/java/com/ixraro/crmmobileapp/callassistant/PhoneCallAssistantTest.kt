/*
 * Tests the assistant module's phone actions through their promise values and the intents, SMS
 * sends and call-log changes that Robolectric records. Calling uses ACTION_CALL only with
 * CALL_PHONE, and falls back to ACTION_DIAL otherwise or when the call intent cannot start. SMS
 * sending, SIM options and call-log reads and deletes each depend on their own permission and on
 * shadowed subscriptions or call-log rows. The default-dialer and call-screening role requests
 * open system screens, and the role request stays pending until MainActivity receives the activity
 * result.
 */
package com.ixraro.crmmobileapp.callassistant

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.CallLog
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.facebook.react.bridge.JavaOnlyArray
import com.ixraro.crmmobileapp.AppHost
import com.ixraro.crmmobileapp.TestPromise
import com.ixraro.crmmobileapp.asMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class PhoneCallAssistantTest {
  private val host = AppHost()
  private val module = host.module(CRMPhoneCallAssistantModule::class.java)
  private val app = host.app

  /**
   * Runs a module method with a fresh promise and returns the value it resolved with.
   */
  private fun call(block: (TestPromise) -> Unit): Any? = TestPromise().also(block).value

  /**
   * nextStartedActivity takes the oldest recorded launch off the queue, so each call checks one
   * intent.
   */
  private fun startedActivity(): Intent = shadowOf(app).nextStartedActivity

  @Test
  fun placeCallDialsDirectlyWithPermissionAndOtherwiseOpensTheDialer() {
    // A blank number resolves false and launches nothing.
    assertEquals(false, call { module.placeCall("  ", it) })
    assertEquals(true, call { module.placeCall("+1 (555) 010-2001", it) })
    // Without CALL_PHONE, the number opens the dial screen instead.
    assertEquals(Intent.ACTION_DIAL, startedActivity().action)

    host.grant(Manifest.permission.CALL_PHONE)
    assertEquals(true, call { module.placeCall("+1 (555) 010-2001", it) })
    val intent = startedActivity()
    assertEquals(Intent.ACTION_CALL, intent.action)
    // The number is normalised to "+15550102001" in the tel: URI.
    assertEquals("tel:+15550102001", intent.dataString)
  }

  @Test
  fun placeCallFallsBackToDialWhenCallCannotStartOnThePreferredDialer() {
    val dialer = ComponentName("com.android.dialer", "com.android.dialer.Dial")
    shadowOf(app.packageManager).addActivityIfNotPresent(dialer)
    shadowOf(app.packageManager).addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
    // checkActivities(true) makes intents that no activity handles fail, and this dialer only
    // handles ACTION_DIAL, so ACTION_CALL cannot start.
    shadowOf(app).checkActivities(true)
    host.grant(Manifest.permission.CALL_PHONE)

    assertEquals(true, call { module.placeCall("5550102002", it) })
    val intent = startedActivity()
    assertEquals(Intent.ACTION_DIAL, intent.action)
    // The fallback dial intent is aimed at the dialer package.
    assertEquals("com.android.dialer", intent.`package`)
  }

  @Test
  fun placeCallWithModeAddsTheChosenSimSlotOnly() {
    host.grant(Manifest.permission.CALL_PHONE)
    assertEquals(true, call { module.placeCallWithMode("5550102003", "SIM2", it) })
    val sim2 = startedActivity()
    assertEquals(Intent.ACTION_CALL, sim2.action)
    // Mode "SIM2" gives slot index 1, plus the force-slot flag.
    assertEquals(1, sim2.getIntExtra("android.telecom.extra.SIM_SLOT_INDEX", -1))
    assertTrue(sim2.getBooleanExtra("com.android.phone.force.slot", false))

    assertEquals(true, call { module.placeCallWithMode("5550102003", "auto", it) })
    // Mode "auto" adds no slot extra.
    assertFalse(startedActivity().hasExtra("android.telecom.extra.SIM_SLOT_INDEX"))
    assertEquals(false, call { module.placeCallWithMode("", "sim1", it) })
  }

  @Test
  fun sendSmsDirectSendsThroughTheChosenSimsSmsManagerOnlyWithPermission() {
    // Without SEND_SMS and READ_PHONE_STATE, sending resolves false.
    assertEquals(false, call { module.sendSmsDirect("5550102004", "Hello", "sim2", it) })
    host.grant(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
    // Subscription 7 sits in slot 0 and subscription 8 in slot 1, so "sim2" selects subscription
    // 8.
    shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
      SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).buildSubscriptionInfo(),
      SubscriptionInfoBuilder.newBuilder().setId(8).setSimSlotIndex(1).buildSubscriptionInfo(),
    )
    assertEquals(false, call { module.sendSmsDirect("", "Hello", "sim2", it) })
    // A blank body does not stop the send, and the address is normalised.
    assertEquals(true, call { module.sendSmsDirect("+1 555 010 2004", "  ", "sim2", it) })

    val sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(8)).lastSentMultipartTextMessageParams
    assertEquals("+15550102004", sent.destinationAddress)
    assertEquals(listOf(" "), sent.parts)
    // The slot-0 subscription's SmsManager is not used.
    assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(7)).lastSentMultipartTextMessageParams)
  }

  @Test
  fun defaultDialerIsReportedAndRequestedThroughTheChangeDialerScreen() {
    val telecom = shadowOf(app.getSystemService(TelecomManager::class.java))
    assertEquals(false, call { module.isDefaultDialerApp(it) })
    assertEquals(true, call { module.requestSetAsDefaultDialer(it) })
    val request = startedActivity()
    assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, request.action)
    // The request names this package as the dialer to switch to.
    assertEquals(app.packageName, request.getStringExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME))

    telecom.setDefaultDialerPackage(app.packageName)
    assertEquals(true, call { module.isDefaultDialerApp(it) })
    assertEquals(true, call { module.requestSetAsDefaultDialer(it) })
    // Once the app is the default dialer, the request resolves true and starts no screen.
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun callScreeningRoleRequestResolvesWithMainActivitysResult() {
    val roles = shadowOf(app.getSystemService(RoleManager::class.java))
    assertEquals(false, call { module.isCallScreeningRoleAvailable(it) })
    // While the role is unavailable, both the check and the request resolve false.
    assertEquals(false, call { module.requestCallScreeningRole(it) })

    roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
    assertEquals(true, call { module.isCallScreeningRoleAvailable(it) })
    val promise = TestPromise()
    module.requestCallScreeningRole(promise)
    // The request is started for a result from the host activity, so the promise stays pending
    // until that result arrives.
    assertFalse(promise.settled)
    val activity = shadowOf(host.activity.get())
    val request = activity.nextStartedActivityForResult
    assertEquals(7361, request.requestCode)
    // RESULT_OK with request code 7361 resolves the pending promise true.
    activity.receiveResult(request.intent, Activity.RESULT_OK, null)
    assertEquals(true, promise.value)

    roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING)
    assertEquals(true, call { module.isCallScreeningRoleHeld(it) })
    // A role already held resolves true at once.
    assertEquals(true, call { module.requestCallScreeningRole(it) })
  }

  @Test
  fun simOptionsListRealSubscriptionsAndPlaceholders() {
    val placeholders = (call { module.getAvailableSimOptions(it) } as JavaOnlyArray).toArrayList().map { it.asMap() }
    assertEquals(listOf("SIM 1"), placeholders.map { it["label"] })
    // Without READ_PHONE_STATE, a single placeholder "SIM 1" is listed, with subscriptionId -1.
    assertEquals(-1, placeholders[0]["subscriptionId"])

    host.grant(Manifest.permission.READ_PHONE_STATE)
    shadowOf(app.getSystemService(TelephonyManager::class.java)).setPhoneCount(2)
    shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
      SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).setCarrierName("Carrier B").buildSubscriptionInfo()
    )
    val options = (call { module.getAvailableSimOptions(it) } as JavaOnlyArray).toArrayList().map { it.asMap() }
    // With two slots and one subscription in slot 1, the real option comes first and the empty
    // slot 0 follows as a placeholder.
    assertEquals(listOf("SIM 2 • Carrier B", "SIM 1"), options.map { it["label"] })
    assertEquals(listOf("sim2", "sim1"), options.map { it["mode"] })
    assertEquals(listOf(12, -1), options.map { it["subscriptionId"] })
  }

  @Test
  fun recentCallLogsAreNewestFirstWithinAgeAndLimit() {
    // Without READ_CALL_LOG the list is empty.
    assertEquals(0, (call { module.getRecentCallLogs(10, 24, it) } as JavaOnlyArray).size())
    host.grant(Manifest.permission.READ_CALL_LOG)
    val now = System.currentTimeMillis()
    val rejected = host.callLog("555-010-2005", CallLog.Calls.REJECTED_TYPE, now - 60_000)
    host.callLog("5550102006", CallLog.Calls.OUTGOING_TYPE, now - 30_000, duration = 30, accountId = "slot1")
    // The row 3 hours old falls outside the 1-hour window, as does the row dated 0.
    host.callLog("5550102007", CallLog.Calls.INCOMING_TYPE, now - 3 * 3_600_000)
    host.callLog("5550102008", CallLog.Calls.INCOMING_TYPE, 0)

    val rows = (call { module.getRecentCallLogs(10, 1, it) } as JavaOnlyArray).toArrayList().map { it.asMap() }
    assertEquals(listOf("5550102006", "5550102005"), rows.map { it["phoneNumber"] })
    // The rejected row is reported as "missed", with direction "incoming".
    assertEquals(listOf("outgoing", "missed"), rows.map { it["callType"] })
    assertEquals("incoming", rows[1]["direction"])
    assertEquals(rejected.lastPathSegment, rows[1]["id"])
    // The accountId "slot1" becomes the label "SIM 1".
    assertEquals("SIM 1", rows[0]["simLabel"])
    assertEquals(30, rows[0]["durationSeconds"])
    // The timestamp comes back as a Double equal to the row's date, now − 30,000.
    assertEquals(now - 60_000, (rows[0]["timestamp"] as Double).toLong() - 30_000)

    val limited = (call { module.getRecentCallLogs(0, 0, it) } as JavaOnlyArray).toArrayList().map { it.asMap() }
    // Limit 0 and age 0 give only the newest row.
    assertEquals(listOf("5550102006"), limited.map { it["phoneNumber"] })
  }

  @Test
  fun deleteCallLogsByIdsDeletesOnlyValidIdsWithPermission() {
    val first = host.callLog("5550102009", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis()).lastPathSegment!!
    val second = host.callLog("5550102010", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis()).lastPathSegment!!
    host.callLog("5550102011", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis())
    // The second id is trimmed and used. "abc" and "1 OR 1=1" are not numeric, so they are
    // skipped.
    val ids = JavaOnlyArray(arrayListOf(first, " $second ", "abc", "1 OR 1=1"))

    // Without WRITE_CALL_LOG, deleting resolves -1 and removes nothing.
    assertEquals(-1, call { module.deleteCallLogsByIds(ids, it) })
    host.grant(Manifest.permission.WRITE_CALL_LOG)
    // A list with no valid id deletes nothing and resolves 0.
    assertEquals(0, call { module.deleteCallLogsByIds(JavaOnlyArray(arrayListOf("x")), it) })
    // The two valid ids delete two rows, leaving only the third.
    assertEquals(2, call { module.deleteCallLogsByIds(ids, it) })
    app.contentResolver.query(CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls.NUMBER), null, null, null)!!.use {
      assertEquals(1, it.count)
      it.moveToFirst()
      assertEquals("5550102011", it.getString(0))
    }
  }
}
