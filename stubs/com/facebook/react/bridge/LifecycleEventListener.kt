// Stand-in for React Native's bridge: the host activity's lifecycle as the modules see it.
package com.facebook.react.bridge

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}
