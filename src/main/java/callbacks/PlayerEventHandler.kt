/*
 * Turns drag gestures into seek, brightness and volume changes and also takes broadcasts for the
 * player. onGestureStart snapshots the starting value, and each onGestureMove applies the whole
 * offset from that snapshot instead of adding up steps. onGestureEnd only hides the overlay.
 * Gesture calls branch on their own type argument, while onReceive branches on the type given at
 * construction.
 */
package callbacks

import android.content.Intent
import android.media.AudioManager
import com.lanmelia.streamcast.activity.VideoPlayer
import receiver.PlayerReceiver
import util.GestureHandler
import kotlin.math.roundToInt

/**
 * VideoPlayer's events. Case 1: the gestures (0 seek, up to two minutes across the screen;
 * 1 brightness; 2 volume). Case 3: the battery/noisy receiver, which pauses when the audio becomes noisy.
 */
class PlayerEventHandler(private val activity: VideoPlayer, private val type: Int) : GestureHandler.Listener,
    PlayerReceiver.Callback {
    /**
     * Start values for the gesture in progress; each move recomputes from them, so earlier
     * rounding does not add up over a long drag.
     */
    private var startPosition = 0L
    private var startLevel = 0f
    private var startVolume = 0

    override fun onGestureStart(type: Int) {
        when (type) {
            0 -> startPosition = activity.player.currentPosition
            // A negative screenBrightness means the window follows the system setting, so 0.5 is
            // taken as the start.
            1 -> startLevel = activity.window.attributes.screenBrightness.let { if (it < 0) 0.5f else it }
            2 -> startVolume = activity.audioUtils.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
        activity.updateGestureOverlay(type, true)
    }

    override fun onGestureMove(type: Int, dx: Float, dy: Float) {
        when (type) {
            0 -> {
                val duration = activity.player.duration
                // Each unit of dx adds 120000 ms: startPosition 30000 and dx 0.25 give 60000. The
                // result is clamped at 0.
                var target = (startPosition + (dx * 120_000).toLong()).coerceAtLeast(0)
                // A non-positive duration, as when it is not known yet, skips the upper clamp.
                if (duration > 0) target = target.coerceAtMost(duration)
                // A move does not seek; it only records seekPosition and shows the target in whole
                // seconds.
                activity.seekPosition = target
                activity.showGestureFeedback((target / 1000).toInt(), 0)
            }
            1 -> {
                // Example: startLevel 0.5 and dy -0.2 give 0.7; the result is clamped to 0..1.
                val level = (startLevel - dy).coerceIn(0f, 1f)
                activity.gestureLevel = level
                activity.savedBrightness = level
                // The attributes are read, changed and assigned back, because a change takes
                // effect only when the params are set on the window again.
                val params = activity.window.attributes
                params.screenBrightness = level
                activity.window.attributes = params
                activity.showGestureFeedback((level * 100).toInt(), 1)
            }
            2 -> {
                val max = activity.defaultValue
                // dy is scaled by max: startVolume 5, dy 0.2 and max 15 give 5 - 3 = 2, rounded
                // and clamped to 0..max.
                val volume = (startVolume - dy * max).roundToInt().coerceIn(0, max)
                activity.audioUtils.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                // Shown as a percentage of max; a max of 0 shows 0 instead of dividing by zero.
                activity.showGestureFeedback(if (max > 0) volume * 100 / max else 0, 2)
            }
        }
    }

    override fun onGestureEnd(type: Int) = activity.updateGestureOverlay(type, false)

    override fun onTap() {
        val view = activity.binding.playerView
        if (view.isControllerFullyVisible) view.hideController() else view.showController()
    }

    override fun onReceive(intent: Intent) {
        // Clearing playWhenReady pauses without releasing the player; instances built with any
        // other type ignore every broadcast.
        if (type == 3 && intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) activity.player.playWhenReady = false
    }
}
