// Stand-in for React Native's bridge: the React instance's context. It keeps the native modules, hands
// the host activity's lifecycle to the modules' listeners and delivers emitted events to the listeners
// of the JavaScript side (what DeviceEventEmitter.addListener does there).
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val lifecycleEventListeners = CopyOnWriteArrayList<LifecycleEventListener>()
  private val deviceEventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()
  private var active = false
  var nativeModules: List<NativeModule> = emptyList()
    private set
  var currentActivity: Activity? = null
    private set

  fun initializeWithModules(modules: List<NativeModule>) {
    nativeModules = modules
    active = true
  }

  fun hasActiveReactInstance(): Boolean = active

  fun <T : NativeModule> getNativeModule(moduleClass: Class<T>): T? =
    nativeModules.firstOrNull { moduleClass.isInstance(it) }?.let(moduleClass::cast)

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleEventListeners.add(listener)
  }

  fun removeLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleEventListeners.remove(listener)
  }

  fun onHostResume(activity: Activity?) {
    currentActivity = activity
    lifecycleEventListeners.forEach { it.onHostResume() }
  }

  fun onHostPause() {
    lifecycleEventListeners.forEach { it.onHostPause() }
  }

  fun onHostDestroy() {
    lifecycleEventListeners.forEach { it.onHostDestroy() }
    currentActivity = null
  }

  /** The JavaScript side's listener for events that native code emits. */
  fun addDeviceEventListener(listener: (eventName: String, data: Any?) -> Unit) {
    deviceEventListeners.add(listener)
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : JavaScriptModule> getJSModule(moduleInterface: Class<T>): T {
    require(moduleInterface == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) {
      "No JavaScript module ${moduleInterface.name}"
    }
    val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
      override fun emit(eventName: String, data: Any?) {
        (data as? JavaOnlyMap)?.consume()
        deviceEventListeners.forEach { it(eventName, data) }
      }
    }
    return emitter as T
  }
}

class ReactApplicationContext(context: Context) : ReactContext(context)
