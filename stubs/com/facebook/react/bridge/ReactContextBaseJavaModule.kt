// Stand-in for React Native's bridge: the base of the app's native modules.
package com.facebook.react.bridge

import android.app.Activity

abstract class ReactContextBaseJavaModule(
  protected val reactApplicationContext: ReactApplicationContext
) : NativeModule {
  protected val currentActivity: Activity?
    get() = reactApplicationContext.currentActivity
}
