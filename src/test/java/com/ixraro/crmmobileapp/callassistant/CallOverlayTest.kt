/*
 * Drives the call overlay from start to finish under Robolectric. Each test sets the overlay
 * permission and whether the app is in front, then shows the overlay through the assistant module
 * or CRMCallOverlayService.show. It then runs the started services through AppHost and checks the
 * overlay windows and their texts. An overlay appears only when the permission is granted and the
 * activity is paused. Overlay buttons are checked through the MainActivity launch they start and
 * the payload that consumeLaunchOverlayPayload returns once. Call screening and
 * CRMCallOverlayBlocklist are tested against the platform's blocked-numbers provider, whose rows
 * count only while this app is the default dialer.
 */
package com.ixraro.crmmobileapp.callassistant

import android.content.ContentValues
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.BlockedNumberContract.BlockedNumbers
import android.telecom.TelecomManager
import com.facebook.react.bridge.JavaOnlyMap
import com.ixraro.crmmobileapp.AppHost
import com.ixraro.crmmobileapp.MainActivity
import com.ixraro.crmmobileapp.TestPromise
import com.ixraro.crmmobileapp.asMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class CallOverlayTest {
  private val host = AppHost()
  /**
   * JUnit builds a new test instance, and so a new AppHost, for each test, so activity state and
   * recorded events start fresh every time.
   */
  private val module = host.module(CRMPhoneCallAssistantModule::class.java)

  /**
   * Builds the map the module methods take. linkedMapOf keeps the fields in the order written.
   */
  private fun details(vararg fields: Pair<String, Any>) = JavaOnlyMap(linkedMapOf(*fields))

  /**
   * Both conditions are needed: with the activity in front, or without the permission, no overlay
   * service is started.
   */
  private fun appInBackgroundWithOverlayPermission() {
    ShadowSettings.setCanDrawOverlays(true)
    host.activity.pause()
  }

  /**
   * Sets this app as the default dialer first, because the blocklist ignores blocked-number rows
   * otherwise.
   */
  private fun block(number: String) {
    shadowOf(host.app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(host.app.packageName)
    host.app.contentResolver.insert(BlockedNumbers.CONTENT_URI, ContentValues().apply { put(BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number) })
  }

  @Test
  fun updateOverlayDrawsTheGivenFieldsAndDismissOverlayRemovesIt() {
    appInBackgroundWithOverlayPermission()
    module.updateOverlay(details("name" to "ada lovelace", "company" to "Analytical Engines", "status" to "Qualified",
      "statusTrail" to "New", "badgePrimary" to "Client", "entityId" to 42))
    // updateOverlay only starts the overlay service. The window exists only once AppHost runs the
    // started services.
    host.runServices()

    val window = host.overlayWindows().single()
    val texts = host.texts(window)
    // "AL" is the two initials of the lower-case name, upper-cased. The status line joins status
    // and statusTrail with "›".
    assertTrue(texts.containsAll(listOf("Call", "AL", "ada lovelace", "Analytical Engines", "Status: Qualified › New", "Client")))
    assertTrue(texts.containsAll(listOf("Open", "Add customer", "Add lead", "Close")))

    module.dismissOverlay()
    // Dismissing also goes through the service, so the services must run again before the window
    // is gone.
    host.runServices()
    assertTrue(host.overlayWindows().isEmpty())
  }

  @Test
  fun noOverlayWhileTheAppIsInFrontOrWithoutPermission() {
    ShadowSettings.setCanDrawOverlays(true)
    module.updateOverlay(details("name" to "In Front"))
    // With the activity still resumed, updateOverlay starts no service at all.
    assertNull(shadowOf(host.app).nextStartedService)

    ShadowSettings.setCanDrawOverlays(false)
    host.activity.pause()
    module.updateOverlay(details("name" to "No Permission"))
    // show itself also refuses when the permission is missing, not only the module path.
    CRMCallOverlayService.show(host.app, name = "No Permission")
    assertNull(shadowOf(host.app).nextStartedService)
  }

  @Test
  fun aSecondShowUpdatesTheSameWindow() {
    appInBackgroundWithOverlayPermission()
    CRMCallOverlayService.show(host.app, title = "Incoming Call", name = "First Caller")
    host.runServices()
    val first = host.overlayWindows().single()
    CRMCallOverlayService.show(host.app, title = "Call Disconnected", name = "Second Caller")
    host.runServices()

    // The second show reuses the one window instead of adding another, and the initials follow the
    // new name: "Second Caller" gives "SC".
    assertSame(first, host.overlayWindows().single())
    assertTrue(host.texts(first).containsAll(listOf("Call Disconnected", "Second Caller", "SC")))
    assertFalse(host.texts(first).contains("First Caller"))
  }

  @Test
  fun setThemeColoursTheOverlayAndBadColoursKeepTheDefault() {
    val promise = TestPromise()
    host.module(CRMOverlayAppearanceModule::class.java).setTheme(
      details("headerBackground" to "#112233", "accent" to "not-a-colour", "sheetBackground" to "#FFFDF5"), promise)
    assertEquals(true, promise.value)
    appInBackgroundWithOverlayPermission()
    CRMCallOverlayService.show(host.app, title = "Incoming Call", name = "Theme Check", status = "Hot", statusColor = "#DC2626")
    host.runServices()

    val window = host.overlayWindows().single()
    // The header is taken as the parent view of the title text.
    val header = host.find(window, "Incoming Call")!!.parent as android.view.View
    assertEquals(Color.parseColor("#112233"), (header.background as ColorDrawable).color)
    // The Open button keeps the default accent #2563EB, because "not-a-colour" was rejected.
    assertEquals(Color.parseColor("#2563EB"), (host.find(window, "Open")!!.background as ColorDrawable).color)
    // statusColor given to show colours the status text, which reads "Status: " followed by the
    // status.
    assertEquals(Color.parseColor("#DC2626"), host.find(window, "Status: Hot")!!.currentTextColor)
  }

  @Test
  fun anOverlayActionOpensTheAppWithAPayloadConsumedOnce() {
    appInBackgroundWithOverlayPermission()
    module.updateOverlay(details("name" to "Grace Hopper", "phoneLabel" to "+15550103001", "activeTab" to "calls", "entityId" to 7))
    host.runServices()
    // "Add lead" launches MainActivity with the overlay flag and create mode "lead", and closes
    // the overlay.
    host.find(host.overlayWindows().single(), "Add lead")!!.performClick()

    val launch = shadowOf(host.app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    assertTrue(launch.getBooleanExtra("crmOpenCallOverlay", false))
    assertEquals("lead", launch.getStringExtra("crmOverlayCreateMode"))
    host.runServices()
    assertTrue(host.overlayWindows().isEmpty())

    // The app was already running: its screen reads the cached payload, once.
    host.activity.resume()
    // The activity is already running, so the payload comes from the module's cache. The
    // phoneLabel given earlier comes back as initialPhone.
    val payload = TestPromise().also { module.consumeLaunchOverlayPayload(it) }.value.asMap()
    assertEquals("Grace Hopper", payload["name"])
    assertEquals(7, payload["entityId"])
    assertEquals("+15550103001", payload["initialPhone"])
    assertEquals("lead", payload["createMode"])
    // A second consume resolves null: the payload is handed out only once.
    assertNull(TestPromise().also { module.consumeLaunchOverlayPayload(it) }.value)

    // Started fresh by the action, MainActivity's own intent carries the payload.
    host.activity.pause()
    host.runServices()
    module.updateOverlay(details("name" to "Grace Hopper", "activeTab" to "calls"))
    host.runServices()
    host.find(host.overlayWindows().single(), "Open")!!.performClick()
    // A fresh MainActivity is built from the launch intent that Open started, so the payload comes
    // from that intent.
    val fresh = Robolectric.buildActivity(MainActivity::class.java, shadowOf(host.app).nextStartedActivity).setup()
    val opened = TestPromise().also { module.consumeLaunchOverlayPayload(it) }.value.asMap()
    // Open with activeTab "calls" maps to openTarget "tab" and focusSection "calls".
    assertEquals("tab", opened["openTarget"])
    assertEquals("calls", opened["focusSection"])
    assertNull(TestPromise().also { module.consumeLaunchOverlayPayload(it) }.value)
    fresh.pause()
  }

  @Test
  fun callScreeningAllowsTheCallAndShowsTheOverlayUnlessBlocked() {
    ShadowSettings.setCanDrawOverlays(true)
    // The screening service is created directly, without binding, and onScreenCall is called by
    // hand.
    val service = Robolectric.buildService(CRMCallScreeningService::class.java).create().get()
    // A handle with spaces is stored and shown in normalised form, as +15550103002.
    service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", "+1 555 010 3002", null)).build())

    val response = shadowOf(service).lastRespondToCallInput.get().callResponse
    // Screening never disallows or rejects the call. It only records an incoming session and shows
    // the overlay.
    assertFalse(response.disallowCall)
    assertFalse(response.rejectCall)
    assertEquals("+15550103002", CallSessionManager.getCurrent()!!.phoneNumber)
    assertEquals("incoming", CallSessionManager.getCurrent()!!.direction)
    host.runServices()
    // The overlay shows the title, the number, and a subtitle of direction and number joined by
    // "•".
    assertTrue(host.texts(host.overlayWindows().single()).containsAll(listOf("Incoming Call", "+15550103002", "Incoming • +15550103002")))

    module.dismissOverlay()
    host.runServices()
    // A blocked number is still allowed to ring, but no overlay service is started for it.
    block("+15550103003")
    service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", "+15550103003", null)).build())
    assertFalse(shadowOf(service).lastRespondToCallInput.get().callResponse.disallowCall)
    assertNull(shadowOf(host.app).nextStartedService)
  }

  @Test
  fun blocklistAnswersFromThePhonesBlockedNumbersOnlyForTheDefaultDialer() {
    // This row is inserted while the app is not yet the default dialer.
    host.app.contentResolver.insert(BlockedNumbers.CONTENT_URI, ContentValues().apply { put(BlockedNumbers.COLUMN_ORIGINAL_NUMBER, "+15550103004") })
    // Not being the default dialer makes isBlocked false even for a stored number.
    assertFalse(CRMCallOverlayBlocklist.isBlocked(host.app, "+15550103004"))

    block("+15550103005")
    // Once the app is the default dialer, earlier rows count as well.
    assertTrue(CRMCallOverlayBlocklist.isBlocked(host.app, "+15550103004"))
    // A spaced query still matches the compact stored number.
    assertTrue(CRMCallOverlayBlocklist.isBlocked(host.app, "+1 555 010 3005"))
    assertFalse(CRMCallOverlayBlocklist.isBlocked(host.app, "+15550103006"))
    // A blank number is never reported as blocked.
    assertFalse(CRMCallOverlayBlocklist.isBlocked(host.app, " "))
  }
}
