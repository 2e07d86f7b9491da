/*
 * Holds the app's string settings in the "settings" preference file, loaded on a thread started by
 * the constructor. A latch marks the end of that load, and every read or write waits on it through
 * store(). isReady() and the loadState() LiveData let callers check or observe readiness without
 * blocking. Writes are applied asynchronously, and insert and update store values the same way.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.CountDownLatch
import util.TimeUtil

/**
 * App.settings(): the app's key/value settings, read from SharedPreferences on a background thread.
 * Until that read is done, isReady() is false and loadState() has not yet posted true; the other
 * members wait for it.
 */
class AppSettings(context: Context) {

    companion object {
        @JvmStatic
        fun save(settings: AppSettings, key: String, value: String) {
            if (settings.contains(key)) settings.update(key, value) else settings.insert(key, value)
        }
    }

    private val state = MutableLiveData(false)
    private val loaded = CountDownLatch(1)
    private lateinit var prefs: SharedPreferences

    init {
        Thread {
            // Reading all entries here makes the background thread do the file load.
            prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE).also { it.all }
            // The latch opens before the LiveData post, so an observer that sees true always finds
            // store() ready.
            loaded.countDown()
            state.postValue(true)
        }.start()
    }

    private fun store(): SharedPreferences {
        // Blocks the calling thread, including the main thread, until the background load is done.
        loaded.await()
        return prefs
    }

    fun isReady(): Boolean = loaded.count == 0L

    fun loadState(): LiveData<Boolean> = state

    fun contains(key: String): Boolean = store().contains(key)

    fun read(key: String): String? = store().getString(key, null)

    fun getString(key: String): String? = read(key)

    fun insert(key: String, value: String) {
        store().edit().putString(key, value).apply()
    }

    fun update(key: String, value: String) = insert(key, value)

    /**
     * A missing key means enabled. A stored value counts as true only if it equals "true" ignoring
     * case, so "yes" gives false.
     */
    fun notificationsEnabled(): Boolean = read("notifications")?.toBoolean() ?: true

    /** Records under "last_notif" the time of a notification that was shown. */
    fun updateLastNotif(shown: Boolean) {
        // The time is stored in seconds from TimeUtil, as a decimal string.
        if (shown) save(this, "last_notif", TimeUtil.now().toString())
    }
}
