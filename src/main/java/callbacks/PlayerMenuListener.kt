/*
 * Routes the menu card's bottom navigation to VideoPlayer, and VideoPlayer also registers it as an
 * activity-result callback. Each selection either asks VideoPlayer to show a fragment or, for
 * storage, puts a new StorageFragment straight into the card's frame.
 */
package callbacks

import android.view.MenuItem
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.google.android.exoplayer2.C
import com.google.android.material.navigation.NavigationBarView
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.activity.VideoPlayer
import fragment.StorageFragment

/** The menu card's navigation: info, video tracks, subtitle tracks, a subtitle file from storage. */
class PlayerMenuListener(private val activity: VideoPlayer) : ActivityResultCallback<ActivityResult>,
    NavigationBarView.OnItemSelectedListener {

    // VideoPlayer registers this result callback but keeps no launcher, so no result arrives here.
    override fun onActivityResult(result: ActivityResult?) {}

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_player_info -> activity.showMenuFragment()
            R.id.menu_player_video -> activity.showTrackFragment(C.TRACK_TYPE_VIDEO)
            R.id.menu_player_subtitle -> activity.showTrackFragment(C.TRACK_TYPE_TEXT)
            // commitAllowingStateLoss lets the swap go through even after the activity's state has
            // been saved, and then the change is not restored with that state.
            R.id.menu_player_storage -> activity.supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentFrameLayout, StorageFragment()).commitAllowingStateLoss()
        }
        // Returning true for every item, listed or not, shows the tapped item as selected.
        return true
    }
}
