/*
 * Queries MediaStore with a shared five-column projection and turns each row into a Media through
 * read. load runs the query on the calling thread and reports through LoadMediaListCallback, and
 * its lambda overload keeps only successes. fetchMedia runs on a one-off single-thread executor
 * and posts its list to the main looper.
 */
package loader

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import com.lanmelia.streamcast.model.mediastore.Media
import java.util.concurrent.Executors

/**
 * MediaStore loader.
 * load(type, order, query, ids, callback): type 2 videos, 3 photos, 4 music (MediaListFragment's
 * listType), anything else all files (the cast players pass 0 with the ids they cast); order
 * "ASC"/"DESC" on the date added; query filters the name; a non-empty ids keeps only those _IDs.
 * fetchMedia(1, order, query, callback): the subtitle files (.srt, .vtt) by name, delivered on the
 * main thread.
 */
class MediaLoader(val context: Context) {

    fun load(type: Int, order: String, query: String?, ids: List<Int>, callback: LoadMediaListCallback) {
        val uri = when (type) {
            2 -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            3 -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            4 -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri("external")
        }
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()
        // One placeholder per id; for example, ids [3, 8] give "_id IN (?,?)" with the args "3"
        // and "8".
        if (ids.isNotEmpty()) {
            where.add("_id IN (" + ids.joinToString(",") { "?" } + ")")
            ids.forEach { args.add(it.toString()) }
        }
        if (query != null) {
            where.add("_display_name LIKE ?")
            // Wrapped in % so the name matches anywhere; the query "cat" matches "my_cat.mp4".
            args.add("%$query%")
        }
        val cursor: Cursor? = try {
            // Conditions are joined with AND. With none, the selection is null and every row comes
            // back. order is placed straight after date_added, so it must be ASC or DESC.
            context.contentResolver.query(uri, PROJECTION, where.joinToString(" AND ").ifEmpty { null },
                args.toTypedArray(), "date_added $order")
        } catch (e: Exception) {
            // A query that throws is reported with its message, and nothing is loaded.
            callback.onFail(e.message)
            return
        }
        if (cursor == null) {
            callback.onFail(null)
            return
        }
        // use closes the cursor after onLoaded returns, so the callback must not keep it.
        cursor.use {
            val list = ArrayList<Any>()
            while (it.moveToNext()) list.add(read(it))
            callback.onLoaded(list, it)
        }
    }

    /** The same load for callers that only take the list. */
    fun load(type: Int, order: String, query: String?, ids: List<Int>, callback: (List<Media>) -> Unit) {
        load(type, order, query, ids, object : LoadMediaListCallback() {
            override fun onLoaded(data: List<Any>, cursor: Cursor) = callback(data.map { it as Media })
            // Failures are dropped, so the lambda is never called on an error.
            override fun onFail(error: String?) {}
        })
    }

    fun fetchMedia(type: Int, order: String, query: String?, callback: (List<Media>) -> Unit) {
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        // A new executor for each call. Calling shutdown right after execute still lets the queued
        // task run to its end.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val list = ArrayList<Media>()
            val args = ArrayList<String>()
            // Type 1 matches paths ending in .srt or .vtt, in any ASCII case under SQLite's LIKE.
            // Any other type filters on media_type, with type as the value.
            var selection = if (type == 1) "(_data LIKE ? OR _data LIKE ?)" else "media_type = ?"
            if (type == 1) args += listOf("%.srt", "%.vtt") else args += type.toString()
            if (query != null) { selection += " AND _display_name LIKE ?"; args += "%$query%" }
            // Sorted by display name, not by date. A null cursor leaves the list empty, and the
            // empty list is still posted.
            context.contentResolver.query(MediaStore.Files.getContentUri("external"), PROJECTION,
                selection, args.toTypedArray(), "_display_name $order")?.use { c ->
                while (c.moveToNext()) list += read(c)
            }
            // The callback always runs on the main thread, even with an empty list.
            main.post { callback(list) }
        }
        executor.shutdown()
    }

    companion object {
        /**
         * The column order fixes the indexes that read uses, from 0 for _id to 4 for _size.
         */
        val PROJECTION = arrayOf("_id", "_data", "_display_name", "mime_type", "_size")

        fun read(c: Cursor): Media {
            val media = Media()
            media.uid = c.getInt(0)
            // Null text columns become empty strings rather than null.
            media.path = c.getString(1) ?: ""
            media.displayName = c.getString(2) ?: ""
            media.contentType = c.getString(3) ?: ""
            media.size = c.getLong(4)
            return media
        }
    }
}
