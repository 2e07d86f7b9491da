package loader

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import com.lanmelia.streamcast.model.mediastore.Media

/**
 * Reads MediaStore rows as Media (MediaLoaderBuilder, MediaStoreLoader and ScanMedia are this class).
 * type picks the collection: 2 videos, 3 photos, 4 music (MediaListFragment's listType), anything
 * else all files (the players pass 0 with the ids they cast). order is "ASC" or "DESC" on the date
 * added, query filters the display name, and a non-empty ids keeps only those MediaStore ids.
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
        if (ids.isNotEmpty()) {
            where.add("_id IN (" + ids.joinToString(",") { "?" } + ")")
            ids.forEach { args.add(it.toString()) }
        }
        if (query != null) {
            where.add("_display_name LIKE ?")
            args.add("%$query%")
        }
        val projection = arrayOf("_id", "_data", "_display_name", "mime_type", "_size", "date_added")
        val cursor: Cursor? = try {
            context.contentResolver.query(uri, projection, where.joinToString(" AND ").ifEmpty { null },
                args.toTypedArray(), "date_added $order")
        } catch (e: Exception) {
            callback.onFail(e.message)
            return
        }
        if (cursor == null) {
            callback.onFail(null)
            return
        }
        cursor.use {
            val list = ArrayList<Any>()
            while (it.moveToNext()) {
                list.add(Media().apply {
                    uid = it.getInt(0)
                    path = it.getString(1) ?: ""
                    displayName = it.getString(2) ?: ""
                    contentType = it.getString(3) ?: ""
                    size = it.getLong(4)
                    date = it.getString(5) ?: ""
                })
            }
            callback.onLoaded(list, it)
        }
    }

    /** The same load for callers that only take the list. */
    fun load(type: Int, order: String, query: String?, ids: List<Int>, callback: (List<Media>) -> Unit) {
        load(type, order, query, ids, object : LoadMediaListCallback() {
            override fun onLoaded(data: List<Any>, cursor: Cursor) = callback(data.map { it as Media })
            override fun onFail(error: String?) {}
        })
    }
}
