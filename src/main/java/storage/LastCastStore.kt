/*
 * Persists a single LastCast as Gson JSON under one key of the "last_cast" preferences, so each
 * save replaces the previous entry. Unparsable JSON makes loadLastCast return null, the same as an
 * empty store.
 */
package storage

import android.content.Context
import com.google.gson.Gson
import com.lanmelia.streamcast.model.mediastore.LastCast

/** App.mediaStore: the last cast (a queue or a movie), kept so that it can be resumed. */
class LastCastStore(context: Context) {

    private val prefs = context.getSharedPreferences("last_cast", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun loadLastCast(): LastCast? = try {
        prefs.getString("last_cast", null)?.let { gson.fromJson(it, LastCast::class.java) }
    } catch (e: Exception) {
        null
    }

    fun saveLastCast(cast: LastCast) {
        prefs.edit().putString("last_cast", gson.toJson(cast)).apply()
    }

    fun clearLastCast() {
        prefs.edit().remove("last_cast").apply()
    }
}
