package util

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager

/** Immersive full-screen handling of a player screen. */
class SystemUiController(private val activity: Activity, private val decorView: View) {

    /** Full screen (true) lays the content out under the cutout and status bar; false keeps it normal. */
    fun applyScreenMode(fullScreen: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val params = activity.window.attributes
        params.layoutInDisplayCutoutMode = if (fullScreen)
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        activity.window.attributes = params
    }

    @Suppress("DEPRECATION")
    fun hideSystemUi() {
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
