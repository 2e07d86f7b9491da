/*
 * Records the paths the user hid in a SQLite table keyed by path, each with a type that tells a
 * single file from a whole folder. add writes or replaces one entry. getAll reads them all back as
 * MediaFileHiden objects, count reports how many there are, and clear removes every one.
 */
package db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lanmelia.streamcast.model.mediastore.MediaFileHiden

/** Paths the user hid (table local_file_hiden): type 0 one file, 1 a whole folder. */
class HiddenFileDB(context: Context) : SQLiteOpenHelper(context, "local_file_hiden.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE local_file_hiden (path TEXT PRIMARY KEY, type INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun add(path: String, type: Int) {
        // CONFLICT_REPLACE keys on path: adding the same path again replaces its type instead of
        // creating a duplicate.
        writableDatabase.insertWithOnConflict("local_file_hiden", null, ContentValues().apply {
            put("path", path)
            put("type", type)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun count(): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM local_file_hiden", null).use { it.moveToFirst(); it.getInt(0) }

    fun clear() {
        writableDatabase.delete("local_file_hiden", null, null)
    }

    fun getAll(): List<MediaFileHiden> {
        val list = ArrayList<MediaFileHiden>()
        readableDatabase.query("local_file_hiden", arrayOf("path", "type"), null, null, null, null, null).use { c ->
            while (c.moveToNext()) list.add(MediaFileHiden().apply { path = c.getString(0); type = c.getInt(1) })
        }
        return list
    }
}
