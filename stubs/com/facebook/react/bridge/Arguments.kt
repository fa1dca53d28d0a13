// Stand-in for React Native's bridge: plain JVM maps and arrays in place of React Native's native ones.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic
  fun createArray(): WritableArray = JavaOnlyArray()
}

class JavaOnlyMap(private val values: LinkedHashMap<String, Any?> = LinkedHashMap()) : WritableMap {
  private var consumed = false

  /** Handing a map to JavaScript consumes it, as it does React Native's native maps: a second hand-over throws. */
  fun consume() {
    check(!consumed) { "Map already consumed" }
    consumed = true
  }

  override fun hasKey(name: String): Boolean = values.containsKey(name)
  override fun isNull(name: String): Boolean = values[name] == null
  override fun getString(name: String): String? = values[name] as String?
  override fun getInt(name: String): Int = (values[name] as Number).toInt()
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putNull(key: String) { values[key] = null }
  override fun copy(): WritableMap = JavaOnlyMap(LinkedHashMap(values))
  override fun toHashMap(): HashMap<String, Any?> = HashMap(values)
  override fun toString(): String = values.toString()
}

class JavaOnlyArray(private val values: ArrayList<Any?> = ArrayList()) : WritableArray {
  override fun size(): Int = values.size
  override fun getString(index: Int): String? = values[index] as String?
  override fun pushMap(map: ReadableMap?) { values.add(map) }
  override fun toArrayList(): ArrayList<Any?> = ArrayList(values)
  override fun toString(): String = values.toString()
}
