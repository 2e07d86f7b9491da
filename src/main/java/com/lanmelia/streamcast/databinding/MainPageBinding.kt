/*
 * Inflates the main page layout without a parent and looks up its views by id into a plain holder
 * object.
 */
package com.lanmelia.streamcast.databinding

import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.lanmelia.streamcast.R

/** View binding of R.layout.main_page. */
class MainPageBinding(
    val root: DrawerLayout,
    val adView: RelativeLayout,
    val btnNavigation: BottomNavigationView,
    val drawerLayout: DrawerLayout,
    val navigationView: NavigationView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): MainPageBinding {
            val root = inflater.inflate(R.layout.main_page, null, false) as DrawerLayout
            // The root is passed as both root and drawerLayout, because the layout's top view is
            // the DrawerLayout itself. A missing id gives null from findViewById, and a null in
            // these non-null fields throws.
            return MainPageBinding(
                root, root.findViewById(R.id.adView), root.findViewById(R.id.btnNavigation),
                root, root.findViewById(R.id.navigationView)
            )
        }
    }
}
