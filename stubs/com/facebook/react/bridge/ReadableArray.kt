// Stand-in for React Native's bridge: an array handed between JavaScript and native code.
package com.facebook.react.bridge

interface ReadableArray {
  fun size(): Int
  fun getString(index: Int): String?
  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushMap(map: ReadableMap?)
}
