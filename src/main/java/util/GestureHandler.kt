/*
 * Classifies a drag once it moves past the touch slop, then reports it to the listener until the
 * finger lifts. Distances are measured from the ACTION_DOWN point and divided by the screen size
 * from ScreenMetrics, or by the view size while the screen is unmeasured. Type -1 means no gesture
 * is under way, and a release without a gesture is a tap.
 */
package util

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Touch handling of a player's gesture area: a horizontal drag is a seek (0), a vertical drag on the
 * left half is brightness (1), on the right half volume (2). Does nothing while the area is not
 * clickable (controls locked).
 */
@SuppressLint("ClickableViewAccessibility")
class GestureHandler(activity: Activity, private val screen: ScreenMetrics, view: View, private val listener: Listener) {

    interface Listener {
        fun onGestureStart(type: Int)
        /** dx, dy: distance from the start, as a share of the screen width / height (up is negative). */
        fun onGestureMove(type: Int, dx: Float, dy: Float)
        fun onGestureEnd(type: Int)
        fun onTap()
    }

    private val slop = ViewConfiguration.get(activity).scaledTouchSlop
    private var startX = 0f
    private var startY = 0f
    private var type = -1

    init {
        // When the view is not clickable, the lambda returns false without calling onTouch, so the
        // touch sequence goes to other handlers.
        view.setOnTouchListener { v, event -> v.isClickable && onTouch(v, event) }
    }

    private fun onTouch(v: View, event: MotionEvent): Boolean {
        // coerceAtLeast(1) keeps the divisions below from dividing by zero before layout.
        val width = (if (screen.width.fullscreen > 0) screen.width.fullscreen else v.width).coerceAtLeast(1)
        val height = (if (screen.height > 0) screen.height else v.height).coerceAtLeast(1)
        val dx = event.rawX - startX
        // On ACTION_DOWN these deltas use the previous start point and are not read.
        val dy = event.rawY - startY
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.rawX
                startY = event.rawY
                type = -1
            }
            MotionEvent.ACTION_MOVE -> {
                if (type == -1 && (abs(dx) > slop || abs(dy) > slop)) {
                    // The axis that moved more wins, and ties count as vertical. On a screen 1080
                    // wide, a vertical drag starting at x 300 is brightness (300 < 540), while one
                    // starting at x 800 is volume.
                    type = if (abs(dx) > abs(dy)) 0 else if (startX < width / 2) 1 else 2
                    listener.onGestureStart(type)
                }
                // Example: a drag 216 px to the right on a width of 1080 gives dx 0.2.
                if (type != -1) listener.onGestureMove(type, dx / width, dy / height)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // ACTION_CANCEL ends a gesture but never counts as a tap.
                if (type != -1) listener.onGestureEnd(type)
                else if (event.actionMasked == MotionEvent.ACTION_UP) listener.onTap()
                type = -1
            }
        }
        // Consuming every event keeps the MOVE and UP events of the sequence coming to this view.
        return true
    }
}
