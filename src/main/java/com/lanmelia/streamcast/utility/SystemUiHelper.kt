/*
 * Switches an activity window in and out of immersive mode through one
 * WindowInsetsControllerCompat, and separately sets how content meets the display cutout.
 * setImmersive(true) draws edge to edge and hides the status and navigation bars, which a swipe
 * brings back for a moment. setImmersive(false) and reset() undo both steps. applyScreenMode
 * changes only the cutout mode, and only on API 28 and above.
 */
package com.lanmelia.streamcast.utility

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Shows or hides the system bars of a full-screen activity (LockPage, VideoPlayer). */
class SystemUiHelper(private val activity: Activity, decorView: View) {

    /**
     * Created once from the activity window and the given decor view; every show and hide goes
     * through it.
     */
    private val controller = WindowInsetsControllerCompat(activity.window, decorView)

    /** Back to the normal, non-immersive window. */
    fun reset() {
        WindowCompat.setDecorFitsSystemWindows(activity.window, true)
        controller.show(WindowInsetsCompat.Type.systemBars())
    }

    fun setImmersive(immersive: Boolean) {
        // Leaving immersive mode is exactly reset(), so both paths restore the same window state.
        if (!immersive) return reset()
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    fun hideSystemUi() = setImmersive(true)

    /** Full screen (true) lays the content out under the cutout and status bar; false keeps it normal. */
    fun applyScreenMode(fullScreen: Boolean) {
        // Cutout modes exist from API 28 (P); on earlier versions the call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val params = activity.window.attributes
        params.layoutInDisplayCutoutMode = if (fullScreen)
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        // Assigning the attributes back to the window is what makes it apply the new cutout mode.
        activity.window.attributes = params
    }
}
