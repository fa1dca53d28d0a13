// Stand-in for React Native's bridge: the JavaScript promise a module method settles.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, throwable: Throwable?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}
