/*
 * Keeps one SQLite row per movie uid with the last playback position and the chosen subtitle path
 * and label. findByUid reads a row. Both update methods go through save, which updates the row or
 * inserts it for a new uid, so each caller writes only its own columns. delete removes the whole
 * row.
 */
package database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lanmelia.streamcast.model.player.PlayLog

/** Play log per movie uid: the last position and the chosen subtitle (path and title). */
class PlayLogDB(context: Context) : SQLiteOpenHelper(context, "play_log.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE play_log (uid TEXT PRIMARY KEY, last_position INTEGER NOT NULL DEFAULT 0, subtitle TEXT NOT NULL DEFAULT '', title_sub TEXT NOT NULL DEFAULT '')")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun findByUid(uid: String): PlayLog? =
        readableDatabase.query("play_log", null, "uid = ?", arrayOf(uid), null, null, null).use { c ->
            if (!c.moveToFirst()) return null
            PlayLog().apply {
                this.uid = uid
                lastPosition = c.getLong(c.getColumnIndexOrThrow("last_position"))
                subtitle = c.getString(c.getColumnIndexOrThrow("subtitle"))
                titleSub = c.getString(c.getColumnIndexOrThrow("title_sub"))
            }
        }

    fun updateLastPosition(position: Long, uid: String) =
        save(uid, ContentValues().apply { put("last_position", position) })

    fun updateSubtitle(uid: String, path: String, label: String) =
        save(uid, ContentValues().apply { put("subtitle", path); put("title_sub", label) })

    fun delete(uid: String) {
        writableDatabase.delete("play_log", "uid = ?", arrayOf(uid))
    }

    private fun save(uid: String, values: ContentValues) {
        val db = writableDatabase
        // update returns the number of rows changed; zero means the uid has no row yet, so the uid
        // is added and the row inserted, with unset columns taking the table defaults. Example:
        // updateSubtitle on a new uid stores the subtitle with last_position 0.
        if (db.update("play_log", values, "uid = ?", arrayOf(uid)) == 0) {
            values.put("uid", uid)
            db.insert("play_log", null, values)
        }
    }
}
