/*
 * Lets MusicCastPlayer react to the cast framework and to its repeat menu. A cast state change is
 * handed back to the activity. A repeat choice swaps the button's icon and sends the matching
 * repeat mode to the remote queue.
 */
package callback

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastStateListener
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.activity.MusicCastPlayer

/** MusicCastPlayer's cast-state listener and repeat-mode menu handler. */
class RemoteMediaCallback(val activity: MusicCastPlayer) : CastStateListener, PopupMenu.OnMenuItemClickListener {

    override fun onCastStateChanged(state: Int) {
        activity.refreshCastState()
        activity.updateDeviceName(state)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Each menu id maps to an icon and a repeat mode as a pair; any other id returns false at
        // once, which leaves the click unhandled.
        val (icon, mode) = when (item.itemId) {
            R.id.videosRepeatList -> R.drawable.ic_baseline_repeat_24 to MediaStatus.REPEAT_MODE_REPEAT_ALL
            R.id.videosRepeatOne -> R.drawable.ic_baseline_repeat_one_24 to MediaStatus.REPEAT_MODE_REPEAT_SINGLE
            R.id.videosRepeatOff -> R.drawable.ic_baseline_repeat_off_24 to MediaStatus.REPEAT_MODE_REPEAT_OFF
            else -> return false
        }
        activity.binding.repeatModeIcon.setImageResource(icon)
        // The icon changes even when remoteMediaClient is null; only the remote call is skipped
        // then.
        activity.remoteMediaClient?.queueSetRepeatMode(mode, null)
        return true
    }
}
