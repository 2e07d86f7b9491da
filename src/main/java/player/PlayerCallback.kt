/*
 * Bridges touch gestures and the local server's start to VideoCastPlayer's Cast session. A
 * horizontal drag sets seekPosition relative to the device's current position. A right-side
 * vertical drag changes the Cast route's volume in whole steps, while brightness drags are
 * ignored. pendingSteps counts the steps already sent during one drag and is reset when the drag
 * ends.
 */
package player

import com.lanmelia.streamcast.activity.VideoCastPlayer
import com.lanmelia.streamcast.core.App
import util.GestureHandler

/**
 * VideoCastPlayer's callback. Case 0: the GestureHandler listener (gesture 0 seek, 2 volume;
 * 1 brightness has no meaning on the Cast device). Case 2: the local server's receiver callback
 * (status 0 = SERVER_STARTED with the base URL, which becomes serverAddress before setupControls).
 */
class PlayerCallback(val activity: VideoCastPlayer, val type: Int) : GestureHandler.Listener, (Int, String?) -> Unit {

    override fun invoke(status: Int, url: String?) {
        if (type == 2 && status == 0) {
            activity.serverAddress = url
            activity.setupControls()
        }
    }

    override fun onGestureStart(gesture: Int) {
        if (gesture != 1) activity.setControlsVisible(gesture, true)
    }

    /** dx, dy: share of the screen moved from the start (up is negative). */
    override fun onGestureMove(gesture: Int, dx: Float, dy: Float) {
        // Negating dy makes an upward drag positive, so dragging up raises the volume.
        val ratio = if (gesture == 0) dx else -dy
        val client = activity.remoteClient
        when (gesture) {
            0 -> client?.takeIf { it.isPlaying || it.isPaused }?.let {
                val duration = it.streamDuration
                // Example: position 120000 ms of 600000 with ratio 0.1 gives 120000 + 60000 =
                // 180000 ms, shown as 180 s. The result is kept between 1 and the duration, and a
                // zero or negative duration always gives 1.
                val target = (it.approximateStreamPosition + (ratio * duration).toLong()).coerceIn(1, duration.coerceAtLeast(1))
                activity.seekPosition = target
                activity.updateGestureOverlay((target / 1000).toInt(), 0)
            }
            2 -> (activity.application as App).castManager?.mediaRouter?.selectedRoute?.let { route ->
                val steps = (ratio * activity.maxVolume).toInt() - activity.pendingSteps
                if (steps != 0) {
                    activity.pendingSteps += steps
                    route.requestUpdateVolume(steps)
                }
                // Adds this call's steps to the route's reported volume and clamps the sum to
                // 0..maxVolume before turning it into a percentage. For example, 10 + 1 out of 20
                // shows 55.
                val volume = (route.volume + steps).coerceIn(0, activity.maxVolume)
                activity.updateGestureOverlay(volume * 100 / activity.maxVolume, 2)
            }
        }
    }

    override fun onGestureEnd(gesture: Int) {
        activity.pendingSteps = 0
        if (gesture != 1) activity.setControlsVisible(gesture, false)
    }

    override fun onTap() {}
}
