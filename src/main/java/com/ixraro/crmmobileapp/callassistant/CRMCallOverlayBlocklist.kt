package com.ixraro.crmmobileapp.callassistant

import android.content.Context
import android.provider.BlockedNumberContract

/**
 * The phone's own blocked-numbers list decides which callers get no overlay.
 */
object CRMCallOverlayBlocklist {
  /**
   * False for a blank number, and false where Android refuses the look-up: it answers only the
   * default dialer and a few system apps.
   */
  fun isBlocked(context: Context, number: String?): Boolean {
    val value = number?.trim().orEmpty()
    if (value.isBlank()) return false
    return try {
      BlockedNumberContract.isBlocked(context, value)
    } catch (_: Exception) {
      false
    }
  }
}
