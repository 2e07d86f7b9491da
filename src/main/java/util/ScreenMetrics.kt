/*
 * Copies the window's decor view size into width and height. Before layout both are 0, which
 * GestureHandler treats as unmeasured. The fractions use integer division, so a width of 1080
 * gives 540, 360, 720 and 270.
 */
package util

import android.app.Activity
import com.lanmelia.streamcast.model.main.WidthScreen

/** The laid-out size of a player screen, measured once its root view has a layout. */
class ScreenMetrics {
    val width = WidthScreen()
    var height = 0

    fun measure(activity: Activity) {
        val root = activity.window.decorView
        val full = root.width
        width.fullscreen = full
        width.setengah = full / 2
        width.sepertiga = full / 3
        width.duapertiga = full * 2 / 3
        width.seperempat = full / 4
        height = root.height
    }
}
