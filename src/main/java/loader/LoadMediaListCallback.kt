/*
 * Subclasses get the rows as List<Any>. MediaLoader closes the cursor once onLoaded returns.
 */
package loader

import android.database.Cursor

/** What MediaLoader.load hands its rows to: the Media list (with the cursor it came from), or the failure. */
abstract class LoadMediaListCallback {
    abstract fun onLoaded(data: List<Any>, cursor: Cursor)
    abstract fun onFail(error: String?)
}
