// Stand-in for a phone's system content provider, which Robolectric does not have: one SQLite table
// with the real query, sort, insert, update and delete, notifying observers on each change.
package devicestubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

abstract class SqliteTableProvider(
  private val table: String,
  private val columnsSql: String,
) : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    db = SQLiteDatabase.create(null)
    db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, $columnsSql)")
    return true
  }

  /**
   * The URI is ignored here and in update and delete, so a row URI from insert reaches the whole
   * table, unlike the system providers.
   */
  override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?,
  ): Cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder)

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val id = db.insertOrThrow(table, null, values)
    notifyChange(uri)
    return ContentUris.withAppendedId(uri, id)
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
    db.update(table, values, selection, selectionArgs).also { if (it > 0) notifyChange(uri) }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
    db.delete(table, selection, selectionArgs).also { if (it > 0) notifyChange(uri) }

  override fun getType(uri: Uri): String? = null

  private fun notifyChange(uri: Uri) {
    context?.contentResolver?.notifyChange(uri, null)
  }
}
