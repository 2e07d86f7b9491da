/*
 * Runs after each layout pass of the tree it is attached to, so any layout while the card is
 * visible hides the controller again.
 */
package callbacks

import android.view.View
import android.view.ViewTreeObserver
import com.lanmelia.streamcast.activity.VideoPlayer

/** While the menu card is laid out visible, the player's controller is hidden under it. */
class MenuLayoutListener(private val activity: VideoPlayer) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (activity.binding.layoutMenuOption.visibility == View.VISIBLE) activity.binding.playerView.hideController()
    }
}
