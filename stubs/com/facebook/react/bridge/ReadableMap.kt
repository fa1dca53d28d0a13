// Stand-in for React Native's bridge: a map handed between JavaScript and native code.
package com.facebook.react.bridge

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun isNull(name: String): Boolean
  /** Null for a missing key or a null value. */
  fun getString(name: String): String?
  fun getInt(name: String): Int
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)
  fun putInt(key: String, value: Int)
  fun putDouble(key: String, value: Double)
  fun putBoolean(key: String, value: Boolean)
  fun putNull(key: String)
  fun copy(): WritableMap
}
