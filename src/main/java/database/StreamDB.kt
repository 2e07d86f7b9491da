/*
 * Stores the local server's stream records in SQLite, one row per integer uid, holding the remote
 * path, size, last access time, headers, user agent, socket URL and type. insert writes a whole
 * StreamData and replaces any row with the same uid. Both lookups share find, which maps the first
 * matching row back into a StreamData.
 */
package database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lanmelia.streamcast.model.localhost.StreamData

/** The stream table of the local server: uid -> remote path, headers (JSON map), user agent, type 1-4. */
class StreamDB(context: Context) : SQLiteOpenHelper(context, "stream.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // uid is an INTEGER PRIMARY KEY and so serves as the rowid; path has no unique constraint.
        db.execSQL(
            "CREATE TABLE stream (uid INTEGER PRIMARY KEY, path TEXT, size INTEGER, last_access INTEGER, " +
                "headers TEXT, user_agent TEXT, socket_url TEXT, type INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun insert(data: StreamData) {
        val values = ContentValues().apply {
            put("uid", data.uid)
            put("path", data.path)
            put("size", data.size)
            put("last_access", data.lastAccess)
            put("headers", data.headers)
            put("user_agent", data.userAgent)
            put("socket_url", data.socketUrl)
            put("type", data.type)
        }
        // CONFLICT_REPLACE makes this an upsert on uid: an existing row with that uid is deleted
        // and the new values are written whole.
        writableDatabase.insertWithOnConflict("stream", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Since path is not unique, only the first row the cursor returns for it is used when several
     * rows share it.
     */
    fun findByPath(path: String): StreamData? = find("path = ?", path)

    /**
     * The uid is passed as text; the INTEGER affinity of the column makes SQLite compare it
     * numerically, so uid 5 matches '5'.
     */
    fun findByUid(uid: Int): StreamData? = find("uid = ?", uid.toString())

    private fun find(where: String, arg: String): StreamData? =
        readableDatabase.query("stream", null, where, arrayOf(arg), null, null, null).use { c ->
            if (!c.moveToFirst()) return null
            StreamData().apply {
                uid = c.getInt(c.getColumnIndexOrThrow("uid"))
                path = c.getString(c.getColumnIndexOrThrow("path"))
                size = c.getLong(c.getColumnIndexOrThrow("size"))
                lastAccess = c.getLong(c.getColumnIndexOrThrow("last_access"))
                headers = c.getString(c.getColumnIndexOrThrow("headers"))
                userAgent = c.getString(c.getColumnIndexOrThrow("user_agent"))
                socketUrl = c.getString(c.getColumnIndexOrThrow("socket_url"))
                type = c.getInt(c.getColumnIndexOrThrow("type"))
            }
        }
}
