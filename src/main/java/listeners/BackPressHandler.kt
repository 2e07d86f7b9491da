/*
 * An always-enabled back callback that chooses what back does from its type code. The activity
 * cast for each code must match the real activity, or the handler throws ClassCastException.
 */
package listeners

import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import com.lanmelia.streamcast.activity.MainPage
import com.lanmelia.streamcast.activity.VideoCastPlayer
import com.lanmelia.streamcast.activity.VideoPlayer

/**
 * Back on each screen: 1 MainPage (an open drawer closes first), 6 VideoCastPlayer (an open
 * subtitle card closes first, else the position is saved), 7 VideoPlayer (the player is released,
 * saving the position); the others (2 MusicCastPlayer, 3 PhotosCastViewer) just close.
 */
class BackPressHandler(private val activity: AppCompatActivity, private val type: Int) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        when (type) {
            1 -> {
                val drawer = (activity as MainPage).binding.drawerLayout
                // The first back closes an open drawer, and the next one finishes MainPage.
                if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START) else activity.finish()
            }
            6 -> {
                val player = activity as VideoCastPlayer
                if (player.binding.layoutMenuOption.visibility == View.VISIBLE) player.hideMenuOption()
                else {
                    // saveLastPosition is reached through VideoCastPlayer's companion scope, with
                    // the player as its receiver.
                    with(VideoCastPlayer) { player.saveLastPosition() }
                    player.finish()
                }
            }
            7 -> {
                (activity as VideoPlayer).releasePlayer()
                // The player is released before finish is called.
                activity.finish()
            }
            else -> activity.finish()
        }
    }
}
