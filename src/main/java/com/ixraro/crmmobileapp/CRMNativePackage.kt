/*
 * Hands React Native the app's native modules, five new instances for each
 * ReactApplicationContext, all sharing that context.
 */
package com.ixraro.crmmobileapp

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.ixraro.crmmobileapp.callassistant.CRMCallRecorderModule
import com.ixraro.crmmobileapp.callassistant.CRMOverlayAppearanceModule
import com.ixraro.crmmobileapp.callassistant.CRMOverlayPermissionModule
import com.ixraro.crmmobileapp.callassistant.CRMPhoneCallAssistantModule
import com.ixraro.crmmobileapp.clipboard.CRMClipboardModule

/**
 * The app's native modules, as the JavaScript side reaches them by name.
 */
class CRMNativePackage : ReactPackage {
  /**
   * The list order is the order the JavaScript side sees the modules in, and AppStartTest checks
   * it by name: CRMPhoneCallAssistant first, CRMClipboardModule last.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
    CRMPhoneCallAssistantModule(reactContext),
    CRMCallRecorderModule(reactContext),
    CRMOverlayAppearanceModule(reactContext),
    CRMOverlayPermissionModule(reactContext),
    CRMClipboardModule(reactContext),
  )
}
