/*
 * Receives StyledPlayerView's controller visibility and passes true only for VISIBLE; INVISIBLE
 * and GONE both count as hidden.
 */
package callbacks

import android.view.View
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.lanmelia.streamcast.activity.VideoPlayer

/** Lifts the subtitles above the duration bar while the player's controller shows. */
class PlayerControllerListener(private val activity: VideoPlayer) : StyledPlayerView.ControllerVisibilityListener {
    override fun onVisibilityChanged(visibility: Int) {
        activity.setSubtitleBottomMargin(visibility == View.VISIBLE)
    }
}
