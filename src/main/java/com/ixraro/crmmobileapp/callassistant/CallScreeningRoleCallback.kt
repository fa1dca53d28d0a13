/*
 * Adapts a boolean result to a React promise by resolving it with granted. Any exception thrown by
 * resolve is ignored.
 */
package com.ixraro.crmmobileapp.callassistant

import com.facebook.react.bridge.Promise

internal class CallScreeningRoleCallback(
  private val promise: Promise,
) : (Boolean) -> Unit {
  override fun invoke(granted: Boolean) {
    try {
      promise.resolve(granted)
    } catch (_: Exception) {
      // silent
    }
  }
}
