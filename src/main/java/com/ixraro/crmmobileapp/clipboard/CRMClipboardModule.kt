/*
 * Bridges React Native to the Android clipboard, copying trimmed text as plain text labeled CRM
 * Link.
 */
package com.ixraro.crmmobileapp.clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CRMClipboardModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "CRMClipboardModule"

  @ReactMethod
  fun setString(value: String?) {
    // Null turns into an empty string, so null or whitespace-only input returns early without
    // touching the clipboard.
    val normalizedValue = value?.trim().orEmpty()

    if (normalizedValue.isEmpty()) {
      return
    }

    // If the service is not a ClipboardManager, the cast gives null and no clip is set.
    val clipboardManager =
      reactApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager

    clipboardManager?.setPrimaryClip(ClipData.newPlainText("CRM Link", normalizedValue))
  }
}
