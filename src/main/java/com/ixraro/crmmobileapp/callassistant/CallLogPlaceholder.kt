/*
 * A function object that returns "?" for any input, ignoring the value.
 */
package com.ixraro.crmmobileapp.callassistant

internal object CallLogPlaceholder : (String) -> CharSequence {
  override fun invoke(value: String): CharSequence = "?"
}
