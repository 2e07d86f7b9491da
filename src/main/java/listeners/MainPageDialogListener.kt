/*
 * Acts only for type 0, clearing the last cast in the app's media store; other types and the
 * button pressed are ignored.
 */
package listeners

import android.content.DialogInterface
import com.lanmelia.streamcast.activity.MainPage

/** MainPage's resume-cast dialog, 0: "clear it" forgets the last cast. */
class MainPageDialogListener(private val activity: MainPage, private val type: Int) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (type) {
            0 -> activity.init.app.mediaStore.clearLastCast()
        }
    }
}
