// Stand-in for the phone's blocked-numbers provider (BlockedNumberContract, authority
// "com.android.blockednumber"), backed by SQLite. Like the phone's, its is_blocked call answers only
// the default dialer.
package devicestubs

import android.os.Bundle
import android.provider.BlockedNumberContract
import android.provider.BlockedNumberContract.BlockedNumbers
import android.telecom.TelecomManager
import android.telephony.PhoneNumberUtils

class BlockedNumberProvider : SqliteTableProvider(
  "blocked",
  "${BlockedNumbers.COLUMN_ORIGINAL_NUMBER} TEXT, ${BlockedNumbers.COLUMN_E164_NUMBER} TEXT",
) {
  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
    if (method != BlockedNumberContract.METHOD_IS_BLOCKED) return super.call(method, arg, extras)
    val context = requireContext()
    // Checks the provider's own package, where Android's provider checks the calling app's, so any
    // caller gets an answer while this app is the default dialer.
    if (context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage != context.packageName) {
      throw SecurityException("Caller must be the default dialer")
    }
    val blocked = query(BlockedNumbers.CONTENT_URI, arrayOf(BlockedNumbers.COLUMN_ORIGINAL_NUMBER), null, null, null).use {
      generateSequence { if (it.moveToNext()) it.getString(0) else null }.any { number -> PhoneNumberUtils.compare(number, arg) }
    }
    return Bundle().apply { putBoolean(BlockedNumberContract.RES_NUMBER_IS_BLOCKED, blocked) }
  }
}
