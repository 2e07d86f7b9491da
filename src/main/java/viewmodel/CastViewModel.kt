/*
 * Keeps MainPage's storage helpers in a ViewModel. The lateinit fields must be set before
 * onLayoutReady runs, or reading storagePermission throws. LayoutObserver is an inner class, so it
 * always uses the view model's current storagePermission.
 */
package viewmodel

import android.app.Activity
import androidx.lifecycle.ViewModel
import container.AppContainer
import permission.StoragePermission
import storage.StorageUtils

/** MainPage's state that outlives a configuration change. */
class CastViewModel : ViewModel() {

    /** Told when the storage permission (request 212) is granted. */
    interface PermissionListener {
        fun onPermissionGranted()
    }

    lateinit var init: AppContainer
    lateinit var storageUtils: StorageUtils
    lateinit var storagePermission: StoragePermission
    var permissionListener: PermissionListener? = null

    /** Once MainPage has its size, the media tabs need storage access: ask for it if missing. */
    inner class LayoutObserver {
        fun onLayoutReady(activity: Activity) {
            // Only asks through the system dialog. A grant arrives in the activity's permission
            // result, not here.
            if (!storagePermission.hasPermission()) storagePermission.request()
        }
    }

    val layoutObserver = LayoutObserver()
}
