/*
 * Lets React Native code save overlay appearance values into a private SharedPreferences file
 * named crm_overlay_theme. The companion's prefs gives other code the same file to read from.
 * setTheme writes only a fixed set of keys and reports success or failure through the promise.
 */
package com.ixraro.crmmobileapp.callassistant

import android.content.Context
import android.content.SharedPreferences
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class CRMOverlayAppearanceModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = MODULE_NAME

  @ReactMethod
  fun setTheme(theme: ReadableMap, promise: Promise) {
    try {
      val editor = prefs(reactApplicationContext).edit()
      // Only the listed keys are read. A null or blank value is skipped, so whatever was stored
      // before stays in place rather than being cleared.
      KEYS.forEach { key ->
        val value = theme.getString(key)?.trim().orEmpty()
        if (value.isNotBlank()) {
          editor.putString(key, value)
        }
      }
      // apply writes in the background, so the promise resolves true before the write reaches
      // disk.
      editor.apply()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("overlay_theme_write_failed", e)
    }
  }

  companion object {
    private const val MODULE_NAME = "CRMOverlayAppearance"
    private const val PREFS_NAME = "crm_overlay_theme"
    private val KEYS = listOf(
      "headerBackground",
      "accent",
      "sheetBackground",
      "primaryText",
      "secondaryText",
      "badgeClient",
      "badgeVip",
    )

    /**
     * Shared accessor, so readers and this writer use the same file name and mode.
     */
    fun prefs(context: Context): SharedPreferences =
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  }
}
