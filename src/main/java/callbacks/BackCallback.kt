package callbacks

import androidx.activity.OnBackPressedCallback
import com.lanmelia.streamcast.activity.VideoPlayer

/** Back handling (the obfuscated i0_2). Case 7, VideoPlayer: release the player (saving the position) and close. */
class BackCallback(private val activity: Any, private val type: Int) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        when (type) {
            7 -> {
                val player = activity as VideoPlayer
                player.releasePlayer()
                player.finish()
            }
        }
    }
}
