package com.ixraro.crmmobileapp

/**
 * The build's settings; this is a debug build, so the call assistant logs its debug lines.
 */
object BuildConfig {
  const val DEBUG: Boolean = true
}
