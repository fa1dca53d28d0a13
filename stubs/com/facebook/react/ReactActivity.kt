// Stand-in for React Native's ReactActivity: starts the React host when created and hands its
// resume, pause and destroy to the React context with this activity as the current one.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext

abstract class ReactActivity : Activity() {
  private val reactContext: ReactApplicationContext
    get() = (application as ReactApplication).reactNativeHost.getOrCreateReactContext()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactContext
  }

  override fun onResume() {
    super.onResume()
    reactContext.onHostResume(this)
  }

  override fun onPause() {
    reactContext.onHostPause()
    super.onPause()
  }

  override fun onDestroy() {
    reactContext.onHostDestroy()
    super.onDestroy()
  }
}
