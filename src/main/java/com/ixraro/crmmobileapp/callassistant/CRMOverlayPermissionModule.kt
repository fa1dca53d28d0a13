/*
 * Gives React Native a check of the draw-over-other-apps permission and a way to open this app's
 * page for granting it.
 */
package com.ixraro.crmmobileapp.callassistant

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CRMOverlayPermissionModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = MODULE_NAME

  @ReactMethod
  fun canDrawOverlays(promise: Promise) {
    promise.resolve(Settings.canDrawOverlays(reactContext))
  }

  @ReactMethod
  fun openOverlaySettings(promise: Promise) {
    try {
      // The package: URI sends the settings screen straight to this app's entry.
      val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${reactContext.packageName}"),
      ).apply {
          // A new-task flag is required because the activity is started from the application
          // context, not from an activity.
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactContext.startActivity(intent)
      promise.resolve(true)
    } catch (_: Exception) {
      // A failure resolves false instead of rejecting, so callers must check the boolean.
      promise.resolve(false)
    }
  }

  companion object {
    private const val MODULE_NAME = "CRMOverlayPermission"
  }
}
