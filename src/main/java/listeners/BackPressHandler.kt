package listeners

import android.view.View
import com.lanmelia.streamcast.activity.VideoCastPlayer
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import com.lanmelia.streamcast.activity.MainPage

/** Back on each screen: 1 MainPage (an open drawer closes first). */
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
            else -> activity.finish()
        }
    }
}
