package util

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Touch gestures on a player's gesture area: a horizontal drag is gesture 0 (seek), a vertical
 * drag on the left half 1 (brightness), on the right half 2 (volume). The listener gets the
 * start, the signed share of the screen moved (right/up positive) and the end (on release).
 */
class GestureHandler(val activity: Activity, val screen: ScreenMetrics, view: View, val listener: Listener) {

    interface Listener {
        fun onGestureStart(gesture: Int)
        fun onGestureMove(gesture: Int, ratio: Float)
        fun onGestureEnd(gesture: Int)
    }

    private var startX = 0f
    private var startY = 0f
    private var gesture = -1

    init {
        view.setOnTouchListener { _, e -> onTouch(e) }
    }

    private fun onTouch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { startX = e.x; startY = e.y; gesture = -1 }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - startX
                val dy = startY - e.y
                if (gesture == -1 && (abs(dx) > SLOP || abs(dy) > SLOP)) {
                    gesture = if (abs(dx) > abs(dy)) 0 else if (startX < screen.width / 2f) 1 else 2
                    listener.onGestureStart(gesture)
                }
                if (gesture == 0) listener.onGestureMove(0, dx / screen.width)
                else if (gesture != -1) listener.onGestureMove(gesture, dy / screen.height)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (gesture != -1) listener.onGestureEnd(gesture)
                gesture = -1
            }
        }
        return true
    }

    companion object {
        const val SLOP = 24f
    }
}
