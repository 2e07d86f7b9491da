/*
 * One listener class serves four VideoCastPlayer buttons, with the type given at construction
 * choosing the action. Type 0 asks through the permission dialog rather than the settings page,
 * and an unknown type does nothing.
 */
package player

import android.view.View
import com.lanmelia.streamcast.activity.VideoCastPlayer

/** VideoCastPlayer's clicks: 0 ask storage permission, 1 back, 2 open the subtitle card, 3 close it. */
class PlayerClickListener(val activity: VideoCastPlayer, val type: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            0 -> activity.storagePermission.request()
            1 -> activity.onBackPressedDispatcher.onBackPressed()
            2 -> activity.showMenuOption()
            3 -> activity.hideMenuOption()
        }
    }
}
