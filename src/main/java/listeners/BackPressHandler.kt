package listeners

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import com.lanmelia.streamcast.activity.MainPage
import com.lanmelia.streamcast.activity.VideoCastPlayer
import android.view.View

/** Back on each screen: 1 MainPage (an open drawer closes first), 6 VideoCastPlayer (an open subtitle card closes first; else the position is saved). */
class BackPressHandler(private val activity: AppCompatActivity, private val type: Int) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        when (type) {
            1 -> {
                val drawer = (activity as MainPage).binding.drawerLayout
                if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START) else activity.finish()
            }
            6 -> {
                val player = activity as VideoCastPlayer
                if (player.binding.layoutMenuOption.visibility == View.VISIBLE) player.hideMenuOption()
                else {
                    with(VideoCastPlayer) { player.saveLastPosition() }
                    player.finish()
                }
            }
            else -> activity.finish()
        }
    }
}
