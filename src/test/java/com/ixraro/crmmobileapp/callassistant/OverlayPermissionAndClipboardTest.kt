/*
 * Checks two small modules through their results. The overlay permission module reports the
 * overlay setting through a promise and opens the manage-overlay settings screen for this package.
 * The clipboard module writes trimmed text and leaves the clipboard unchanged when the text is
 * blank.
 */
package com.ixraro.crmmobileapp.callassistant

import android.content.ClipData
import android.content.ClipboardManager
import android.provider.Settings
import com.ixraro.crmmobileapp.AppHost
import com.ixraro.crmmobileapp.TestPromise
import com.ixraro.crmmobileapp.clipboard.CRMClipboardModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class OverlayPermissionAndClipboardTest {
  private val host = AppHost()

  @Test
  fun overlayPermissionIsReportedAndItsSettingsOpenForThisApp() {
    val module = host.module(CRMOverlayPermissionModule::class.java)
    assertEquals(false, TestPromise().also { module.canDrawOverlays(it) }.value)
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, TestPromise().also { module.canDrawOverlays(it) }.value)

    // openOverlaySettings resolves true and starts ACTION_MANAGE_OVERLAY_PERMISSION with a
    // "package:" URI for this app.
    assertEquals(true, TestPromise().also { module.openOverlaySettings(it) }.value)
    val settings = shadowOf(host.app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
    assertEquals("package:${host.app.packageName}", settings.dataString)
  }

  @Test
  fun clipboardTakesTrimmedTextAndIgnoresBlankText() {
    val clipboard = host.app.getSystemService(ClipboardManager::class.java)!!
    clipboard.setPrimaryClip(ClipData.newPlainText("before", "kept"))
    val module = host.module(CRMClipboardModule::class.java)
    // Blank text leaves the earlier clip "kept" in place.
    module.setString("   ")
    assertEquals("kept", clipboard.primaryClip!!.getItemAt(0).text)
    // The surrounding spaces are trimmed before the text is copied.
    module.setString("  https://crm.example/lead/7  ")
    assertEquals("https://crm.example/lead/7", clipboard.primaryClip!!.getItemAt(0).text)
  }
}
