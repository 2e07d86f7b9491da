/*
 * Creating an ExitDialog shows a confirmation at once; Yes finishes the given activity and Cancel
 * only closes the dialog.
 */
package dialogs

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.lanmelia.streamcast.R

/** Asks before leaving a screen with a stream loaded; shows itself. */
class ExitDialog(val activity: AppCompatActivity) {
    /**
     * All the work happens in init, so the object needs no further calls and does not have to be
     * kept.
     */
    init {
        AlertDialog.Builder(activity)
            .setMessage(R.string.msg_exit)
            .setNeutralButton(R.string.cancel, null)
            .setPositiveButton(R.string.yes) { _, _ -> activity.finish() }
            .show()
    }
}
