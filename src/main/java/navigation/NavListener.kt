/*
 * Switches MainActivity's tab fragment when a bottom-navigation item is chosen, mapping each item
 * to a fragment tag. Reselecting the shown tab changes nothing. Otherwise the search is collapsed,
 * the current fragment is removed and the new one is added by tag.
 */
package navigation

import android.view.MenuItem
import com.google.android.material.navigation.NavigationBarView
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.ui.activity.MainActivity

/** 8: MainActivity's bottom navigation swaps the tab's fragment. */
class NavListener(val act: MainActivity, val type: Int) : NavigationBarView.OnItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val tag = when (item.itemId) {
            R.id.navStreamUrl -> "FRAGMENT_STREAM_URL"
            R.id.navLocalVideo -> "FRAGMENT_LOCAL_VIDEO"
            R.id.navLocalSubtitle -> "FRAGMENT_LOCAL_SUBTITLE"
            else -> return false
        }
        val current = act.getCurrentFragment()
        if (current?.tag == tag) return true
        act.collapseSearch()
        if (current != null) act.supportFragmentManager.beginTransaction().remove(current).commit()
        act.addFragmentByTag(tag)
        return true
    }
}
