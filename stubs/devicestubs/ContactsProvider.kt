// Stand-in for the phone's contacts provider (authority "com.android.contacts"), backed by SQLite: rows
// of display_name and number, found through ContactsContract.PhoneLookup's filter URI.
package devicestubs

import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.PhoneLookup
import android.telephony.PhoneNumberUtils

class ContactsProvider : SqliteTableProvider("contacts", "${PhoneLookup.DISPLAY_NAME} TEXT, ${PhoneLookup.NUMBER} TEXT") {
  /** A filter URI's last segment is the number; rows match it as the phone compares numbers. */
  override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?,
  ): Cursor {
    val rows = super.query(uri, null, selection, selectionArgs, sortOrder)
    val columns = projection ?: rows.columnNames
    val lookup = uri.lastPathSegment.orEmpty()
    val result = MatrixCursor(columns)
    rows.use {
      while (it.moveToNext()) {
        if (PhoneNumberUtils.compare(it.getString(it.getColumnIndexOrThrow(PhoneLookup.NUMBER)), lookup)) {
          result.addRow(columns.map { column -> it.getString(it.getColumnIndexOrThrow(column)) })
        }
      }
    }
    return result
  }
}
