/*
 * Each instance serves one control, fixed by the type given at construction; a type outside 0 to 4
 * makes its clicks do nothing.
 */
package callbacks

import android.view.View
import com.google.android.exoplayer2.C
import com.lanmelia.streamcast.activity.VideoPlayer

/** VideoPlayer's icons: 0 lock, 1 subtitles on/off, 2 back, 3 settings (menu card), 4 close the card. */
class PlayerClickListener(private val activity: VideoPlayer, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                activity.controlsLocked = !activity.controlsLocked
                // updateLockState is called with the flag already flipped.
                activity.updateLockState()
            }
            1 -> activity.onTrackSelected(C.TRACK_TYPE_TEXT, -1)
            2 -> {
                activity.releasePlayer()
                activity.finish()
            }
            3 -> {
                // The card is made visible before showMenuFragment runs, and a MenuLayoutListener
                // attached to the tree can then hide the controller on the next layout.
                activity.binding.layoutMenuOption.visibility = View.VISIBLE
                activity.showMenuFragment()
            }
            4 -> activity.hideMenuOption()
        }
    }
}
