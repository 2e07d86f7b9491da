/*
 * When the load finishes, turns the cursor's first row into a Media with MediaLoader.read and
 * closes the cursor. It always calls the callback, with null for a null or empty cursor.
 */
package loader

import android.database.Cursor
import androidx.loader.content.Loader
import com.lanmelia.streamcast.model.mediastore.Media

/**
 * Reads the first row (_id, _data, _display_name, mime_type, _size) of a MediaStore cursor into a
 * Media and hands it on, or null when there is none. Case 0 answers an _ID lookup, case 1 a
 * _data lookup; both read the row the same way.
 */
class MediaLoadListener(val type: Int, val callback: (Media?) -> Unit) : Loader.OnLoadCompleteListener<Cursor> {
    override fun onLoadComplete(loader: Loader<Cursor>, data: Cursor?) {
        val media = data?.takeIf { it.moveToFirst() }?.let { MediaLoader.read(it) }
        data?.close()
        callback(media)
    }
}
