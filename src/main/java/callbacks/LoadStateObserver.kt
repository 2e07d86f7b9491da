/*
 * Waits on a Boolean readiness value and, for type 1, starts VideoPlayer's playback path.
 */
package callbacks

import androidx.lifecycle.Observer
import com.lanmelia.streamcast.activity.VideoPlayer

/** Waits for App.settings() to be loaded. Case 1 (VideoPlayer): hides the loading view and starts playback. */
class LoadStateObserver(private val activity: Any, private val type: Int) : Observer<Boolean> {
    override fun onChanged(ready: Boolean?) {
        when (type) {
            // False, null or another type does nothing, so the three calls run only on a true
            // emission, in this order.
            1 -> if (ready == true) {
                val player = activity as VideoPlayer
                player.loadingHelper.hide()
                player.preparePlayback()
                player.observeInitState()
            }
        }
    }
}
