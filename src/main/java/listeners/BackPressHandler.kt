package listeners

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import com.lanmelia.streamcast.activity.MainPage

/** Back on each screen: 1 MainPage (an open drawer closes first). */
class BackPressHandler(private val activity: AppCompatActivity, private val type: Int) : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        when (type) {
            1 -> {
                val drawer = (activity as MainPage).binding.drawerLayout
                if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START) else activity.finish()
            }
            else -> activity.finish()
        }
    }
}
