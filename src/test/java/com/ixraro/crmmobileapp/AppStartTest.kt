/*
 * Checks that starting MainActivity builds the React host with the package's five modules in order
 * and makes the activity current. It also checks that app_active in crm_call_assistant_state turns
 * true on resume and false on pause, and that destroying the activity clears the current one.
 */
package com.ixraro.crmmobileapp

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun mainActivityStartsTheReactHostWithTheFiveModulesAndHandsThemItsLifecycle() {
    val host = AppHost()
    assertEquals(
      listOf("CRMPhoneCallAssistant", "CRMCallRecorder", "CRMOverlayAppearance", "CRMOverlayPermission", "CRMClipboardModule"),
      host.react.nativeModules.map { it.getName() },
    )
    assertSame(host.activity.get(), host.react.currentActivity)
    val state = host.app.getSharedPreferences("crm_call_assistant_state", Context.MODE_PRIVATE)
    assertEquals(true, state.getBoolean("app_active", false))
    host.activity.pause()
    assertEquals(false, state.getBoolean("app_active", true))
    host.activity.resume()
    assertEquals(true, state.getBoolean("app_active", false))
    host.activity.pause().stop().destroy()
    assertNull(host.react.currentActivity)
  }
}
