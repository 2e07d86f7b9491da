/*
 * Caches the result of a media scan in a SQLite table keyed by file path, with title, size,
 * modification time and file type. save replaces the whole table with a new scan inside one
 * transaction. After that, removeFile, renameFile and removeFolder adjust single rows or whole
 * folders. getFiles returns files of one type, optionally filtered by title text, in one of five
 * orders.
 */
package db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lanmelia.streamcast.model.mediastore.MediaFile
import java.io.File

/** The scanned files (table local_file): fileType 0 video, 1 subtitle. */
class LocalFileDB(context: Context) : SQLiteOpenHelper(context, "local_file.db", null, 1) {

    companion object {
        /** LIKE pattern (ESCAPE '\') of every path under folder; the folder's own % and _ match only themselves. */
        fun folderPattern(folder: String) = folder.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE local_file (path TEXT PRIMARY KEY, title TEXT, size INTEGER, " +
                "last_modif INTEGER, file_type INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun count(): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM local_file", null).use { it.moveToFirst(); it.getInt(0) }

    /** Replaces the stored rows with a scan's result. */
    fun save(list: List<MediaFile>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The delete runs inside the transaction, so a throw before setTransactionSuccessful
            // makes endTransaction roll it back and the old rows stay.
            db.delete("local_file", null, null)
            for (file in list) {
                // CONFLICT_REPLACE means a list that repeats a path keeps its last entry instead
                // of failing.
                db.insertWithOnConflict("local_file", null, ContentValues().apply {
                    put("path", file.path)
                    put("title", file.title)
                    put("size", file.size)
                    put("last_modif", file.lastModif)
                    put("file_type", file.fileType)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun removeFile(file: MediaFile) {
        writableDatabase.delete("local_file", "path = ?", arrayOf(file.path))
    }

    /** Points the file's row at its new name in the same folder. */
    fun renameFile(file: MediaFile, newName: String) {
        writableDatabase.updateWithOnConflict("local_file", ContentValues().apply {
            // The new path joins the old parent folder with newName, and the title becomes
            // newName; if another row already has that path, CONFLICT_REPLACE drops it. Example:
            // /m/a.mp4 renamed to b.mp4 gets path /m/b.mp4 and title b.mp4.
            put("path", File(File(file.path).parentFile, newName).path)
            put("title", newName)
        }, "path = ?", arrayOf(file.path), SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun removeFolder(path: String) {
        // % also spans slashes, so files at any depth under the folder are removed.
        writableDatabase.delete("local_file", "path LIKE ? ESCAPE '\\'", arrayOf(folderPattern(path)))
    }

    /** sort: 0 newest first, 1 name A-Z, 2 name Z-A, 3 smallest, 4 biggest; query filters the name. */
    fun getFiles(fileType: Int, sort: Int, query: String?): List<MediaFile> {
        // Any sort value other than 1 to 4, including 0, falls back to newest first.
        val order = when (sort) {
            1 -> "title COLLATE NOCASE ASC"
            2 -> "title COLLATE NOCASE DESC"
            3 -> "size ASC"
            4 -> "size DESC"
            else -> "last_modif DESC"
        }
        // A null or empty query returns every row of the type; otherwise the text may match
        // anywhere in the title, and any % or _ in it act as LIKE wildcards. Example: query cat
        // matches Concat.mp4.
        val where = if (query.isNullOrEmpty()) "file_type = ?" else "file_type = ? AND title LIKE ?"
        val args = if (query.isNullOrEmpty()) arrayOf(fileType.toString()) else arrayOf(fileType.toString(), "%$query%")
        val list = ArrayList<MediaFile>()
        readableDatabase.query("local_file", null, where, args, null, null, order).use { c ->
            while (c.moveToNext()) {
                // Columns are read by index, which relies on the null projection returning them in
                // table order: path, title, size, last_modif, file_type.
                list.add(MediaFile().apply {
                    path = c.getString(0)
                    title = c.getString(1)
                    size = c.getLong(2)
                    lastModif = c.getLong(3)
                    this.fileType = c.getInt(4)
                })
            }
        }
        return list
    }
}
