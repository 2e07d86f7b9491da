package com.lanmelia.streamcast.utility

import android.app.Activity
import android.view.View
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Shows or hides the system bars of a full-screen activity. */
class SystemUiHelper(private val activity: Activity, decorView: View) {

    private val controller = WindowInsetsControllerCompat(activity.window, decorView)

    /** Back to the normal, non-immersive window. */
    fun reset() {
        WindowCompat.setDecorFitsSystemWindows(activity.window, true)
        controller.show(WindowInsetsCompat.Type.systemBars())
    }

    fun setImmersive(immersive: Boolean) {
        if (!immersive) return reset()
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }
}
