// Stand-in for React Native's bridge: a module the JavaScript side reaches by its name.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String
}

/** A module of the JavaScript side that native code calls, such as RCTDeviceEventEmitter. */
interface JavaScriptModule
