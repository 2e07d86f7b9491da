/*
 * One class serves several MainPage callbacks, and each instance acts by its type code. Drawer
 * items start the local video, subtitle or main screen, or resume the cast, and then close the
 * drawer. Bottom navigation items switch the shown fragment by their order.
 */
package listeners

import android.content.Intent
import android.view.MenuItem
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.GravityCompat
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigation.NavigationView
import com.lanmelia.streamcast.activity.LocalSubtitle
import com.lanmelia.streamcast.activity.LocalVideos
import com.lanmelia.streamcast.activity.MainPage
import com.lanmelia.streamcast.ui.activity.MainActivity

/**
 * MainPage's listeners: 0 the activity result, 1 the drawer (item id = index in R.array.menu_title),
 * 5 the bottom navigation (item order = the tab that showFragment takes).
 */
class MainPageListener(private val activity: MainPage, private val type: Int) :
    ActivityResultCallback<ActivityResult>,
    NavigationView.OnNavigationItemSelectedListener,
    NavigationBarView.OnItemSelectedListener {

    override fun onActivityResult(result: ActivityResult) {
        // No launch of MainPage's waits for a result.
    }

    /**
     * Shared by both navigation interfaces; returning true shows the item as selected in either
     * one.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (type) {
            1 -> {
                when (item.itemId) {
                    0 -> activity.startActivity(Intent(activity, LocalVideos::class.java))
                    1 -> activity.startActivity(Intent(activity, LocalSubtitle::class.java))
                    2 -> activity.startActivity(Intent(activity, MainActivity::class.java))
                    3 -> activity.resumeCast()
                }
                // Closes the drawer for every item, known or not, after its action starts.
                activity.binding.drawerLayout.closeDrawer(GravityCompat.START)
            }
            // item.order, not itemId, picks the tab, so the menu order must match showFragment's
            // numbering.
            5 -> activity.showFragment(item.order)
        }
        return true
    }
}
