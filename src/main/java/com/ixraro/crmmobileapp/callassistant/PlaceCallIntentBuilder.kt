/*
 * Builds a dial intent with the given action and a tel: URI for the number. The intent starts in a
 * new task and is pinned to a package when one is given. When hasMode is true, it carries the SIM
 * slot under several extra names.
 */
package com.ixraro.crmmobileapp.callassistant

import android.content.Intent
import android.net.Uri

internal class PlaceCallIntentBuilder(
  private val normalized: String,
  private val preferredPhoneAppPackage: String,
  private val hasMode: Boolean,
  private val slot: Int,
) : (String) -> Intent {
  override fun invoke(action: String): Intent {
    return Intent(action, Uri.parse("tel:$normalized")).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // A blank package leaves the choice of app to the system.
      if (preferredPhoneAppPackage.isNotBlank()) {
        setPackage(preferredPhoneAppPackage)
      }
      // The same slot value is written under seven extra names, and none of them is added when
      // hasMode is false.
      if (hasMode) {
        putExtra("simSlot", slot)
        putExtra("slot", slot)
        putExtra("slot_id", slot)
        putExtra("simSlotIndex", slot)
        putExtra("subscription", slot)
        putExtra("subscription_id", slot)
        putExtra("com.android.phone.extra.slot", slot)
      }
    }
  }
}
