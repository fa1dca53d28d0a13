/*
 * Registers as an InCallService but only passes added and removed calls to the base class, with no
 * handling of its own.
 */
package com.ixraro.crmmobileapp.callassistant

import android.telecom.Call
import android.telecom.InCallService

class CRMInCallService : InCallService() {
  override fun onCallAdded(call: Call) {
    super.onCallAdded(call)
  }

  override fun onCallRemoved(call: Call) {
    super.onCallRemoved(call)
  }
}
