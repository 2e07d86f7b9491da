/*
 * Checks for and asks for read access to media files, with the permission set chosen by API level.
 * hasPermission and isGranted both require every permission in the set, so one denial counts as a
 * refusal. request() shows the system dialog, whose answer comes back through the activity's
 * permission result with code 212. The launcher form opens the app's settings page instead.
 */
package permission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Read access to the device's media files, asked for with request code 212. */
class StoragePermission(private val activity: Activity) {

    companion object {
        const val REQUEST_CODE = 212
    }

    private val permissions: Array<String>
        get() = if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    fun hasPermission(): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    fun request() {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
    }

    fun isGranted(requestCode: Int, grantResults: IntArray): Boolean =
        requestCode == REQUEST_CODE && grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    /** The form VideoCastPlayer and LocalVideos call. */
    fun checkResult(requestCode: Int, grantResults: IntArray): Boolean = isGranted(requestCode, grantResults)

    /** Opens this app's settings page, where storage access is turned on; the launcher gets the return. */
    fun request(launcher: ActivityResultLauncher<Intent>) {
        launcher.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
    }
}
