/*
 * An in-memory SQLite database (create(null)) backs a single files table. insert stamps media_type
 * from the URI, and query filters by it the same way. install() resets the counter and registers
 * the provider under "media". add writes a real file and inserts it through the ContentResolver,
 * so tests take the same resolver path as the app.
 */
package testutil

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import org.robolectric.Robolectric
import java.io.File

/**
 * Test stand-in for the device's MediaStore provider (authority "media", absent under
 * Robolectric): one SQLite table; .../video|images|audio/... URIs keep to their media_type.
 */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, " +
            "mime_type TEXT, _size INTEGER, date_added INTEGER, media_type INTEGER)")
        return true
    }

    /**
     * Segment 1 of a path like external/video/media names the kind, so "video" gives 3. Anything
     * else gives 0, which query treats as no filter.
     */
    private fun mediaType(uri: Uri) = when (uri.pathSegments.getOrNull(1)) {
        "images" -> 1; "audio" -> 2; "video" -> 3; else -> 0
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Any media_type in the caller's values is overwritten by the one taken from the URI.
        val row = ContentValues(values).apply { put("media_type", mediaType(uri)) }
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val type = mediaType(uri)
        // The caller's selection is wrapped in parentheses so its OR clauses cannot absorb the
        // type filter.
        val where = listOfNotNull(selection?.let { "($it)" }, if (type != 0) "media_type = $type" else null)
        // With no selection and type 0, null is passed, which selects every row.
        return db.query("files", projection, where.joinToString(" AND ").ifEmpty { null }, args, null, null, sort)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null

    companion object {
        private var added = 0

        fun install() {
            added = 0
            Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        }

        /** Writes a real file of [bytes] bytes and registers it in [collection]; returns its _ID. */
        fun add(context: Context, collection: Uri, name: String, mime: String, bytes: Int = 2048): Int {
            // The file contents are 0, 1, 2, … wrapping at 256 through toByte().
            val file = File(context.filesDir, name).apply { writeBytes(ByteArray(bytes) { it.toByte() }) }
            val values = ContentValues().apply {
                put("_data", file.absolutePath); put("_display_name", name); put("title", name)
                // date_added counts down: the first file gets 999 and the second 998, so
                // earlier-added files sort as newer.
                put("mime_type", mime); put("_size", bytes.toLong()); put("date_added", 1000 - ++added)
            }
            // The id is the SQLite row id appended to the returned URI.
            return ContentUris.parseId(context.contentResolver.insert(collection, values)!!).toInt()
        }
    }
}
