// Stand-in for React Native's ReactNativeHost: builds one React context and the modules of the
// application's packages, the first time an activity asks for it.
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext

abstract class ReactNativeHost(private val application: Application) {
  var currentReactContext: ReactApplicationContext? = null
    private set

  protected abstract fun getPackages(): List<ReactPackage>

  fun getOrCreateReactContext(): ReactApplicationContext {
    currentReactContext?.let { return it }
    val context = ReactApplicationContext(application)
    currentReactContext = context
    context.initializeWithModules(getPackages().flatMap { it.createNativeModules(context) })
    return context
  }
}
