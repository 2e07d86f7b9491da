package util

import android.app.Activity

/** Size of the activity's window, measured once it has been laid out (gesture ratios use it). */
class ScreenMetrics {
    var width = 1
    var height = 1

    fun measure(activity: Activity) {
        val view = activity.window.decorView
        if (view.width > 0) width = view.width
        if (view.height > 0) height = view.height
    }
}
