package loader

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import com.lanmelia.streamcast.model.mediastore.Media
import java.util.concurrent.Executors

/**
 * MediaStore loader. fetchMedia(1, order, query, callback): the subtitle files (.srt, .vtt) by
 * name in the given order ("ASC"/"DESC"), optionally filtered by a name query; delivered on the
 * main thread.
 */
class MediaLoader(activity: Activity) {
    val context: Context = activity

    fun fetchMedia(type: Int, order: String, query: String?, callback: (List<Media>) -> Unit) {
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        Executors.newSingleThreadExecutor().execute {
            val list = ArrayList<Media>()
            val args = ArrayList<String>()
            var selection = if (type == 1) "(_data LIKE ? OR _data LIKE ?)" else "media_type = ?"
            if (type == 1) args += listOf("%.srt", "%.vtt") else args += type.toString()
            if (query != null) { selection += " AND _display_name LIKE ?"; args += "%$query%" }
            context.contentResolver.query(MediaStore.Files.getContentUri("external"), PROJECTION,
                selection, args.toTypedArray(), "_display_name $order")?.use { c ->
                while (c.moveToNext()) list += read(c)
            }
            main.post { callback(list) }
        }
    }

    companion object {
        val PROJECTION = arrayOf("_id", "_data", "_display_name", "mime_type", "_size")

        fun read(c: Cursor): Media {
            val media = Media()
            media.uid = c.getInt(0)
            media.path = c.getString(1) ?: ""
            media.displayName = c.getString(2) ?: ""
            media.contentType = c.getString(3) ?: ""
            media.size = c.getLong(4)
            return media
        }
    }
}
