package listeners

import android.view.View
import com.lanmelia.streamcast.activity.VideoCastPlayer
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import com.lanmelia.streamcast.activity.MainPage
import com.lanmelia.streamcast.activity.VideoPlayer

/** Back on each screen: 1 MainPage (an open drawer closes first), 7 VideoPlayer. */
class BackPressHandler(private val activity: AppCompatActivity, private val type: Int) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        when (type) {
            6 -> { // issue 6: VideoCastPlayer closes an open subtitle card first, else saves the position
                val player = activity as VideoCastPlayer
                if (player.binding.layoutMenuOption.visibility == View.VISIBLE) player.hideMenuOption()
                else {
                    with(VideoCastPlayer) { player.saveLastPosition() }
                    player.finish()
                }
            }
            1 -> {
                val drawer = (activity as MainPage).binding.drawerLayout
                if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START) else activity.finish()
            }
            7 -> { // issue 4: VideoPlayer releases the player (saving the position) first
                (activity as VideoPlayer).releasePlayer()
                activity.finish()
            }
            else -> activity.finish()
        }
    }
}
