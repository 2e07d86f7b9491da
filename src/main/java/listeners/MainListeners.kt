/*
 * Dialog and click listeners for MainActivity and its storage access, confirm and play option
 * dialogs. Each holds the activity and acts on it directly: it requests storage, clears the parked
 * stream URL, opens the privacy page, runs a file action or plays a movie here or on cast.
 * ConfirmListener deletes and renames files itself, then re-sorts through performSortAction.
 */
package listeners

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.model.mediastore.MediaFile
import com.lanmelia.streamcast.model.player.Movies
import com.lanmelia.streamcast.ui.activity.MainActivity
import com.lanmelia.streamcast.ui.activity.PrivacyPolicyPage
import premium.PremiumChecker
import java.io.File

/** "Cancel" of a confirm dialog (MainActivity, LocalVideos, LocalSubtitle): just closes it. */
object CancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}

/** The storage-access dialog's "privacy" button; ShowSettingsListener replaces it once shown. */
object PrivacyListener : DialogInterface.OnClickListener {
    /**
     * Does nothing itself, so a press only closes the dialog, as AlertDialog buttons do by
     * default.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {}
}

/** 0: "Allow" of the storage-access dialog asks for storage (212); a grant opens the parked URL. */
class AllowAccessListener(val act: MainActivity, val type: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = act.storagePermission.request()
}

/** 0: "Cancel" of the storage-access dialog drops the parked URL. */
class CancelAccessListener(val act: MainActivity, val type: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        act.pendingStreamUrl = null
        dialog.dismiss()
    }
}

/** 0: "Privacy" of the storage-access dialog opens the privacy policy; the dialog stays. */
class ShowSettingsListener(val act: MainActivity, val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        act.startActivity(Intent(act, PrivacyPolicyPage::class.java))
        // Slides the policy page in from the right.
        act.overridePendingTransition(R.anim.transit_from_right, R.anim.transit_to_left)
    }
}

/** "Yes" of MainActivity's confirm dialog: 0 delete, 1 rename to newName, 2 hide the file, 3 hide its folder. */
class ConfirmListener(val action: Int, val act: MainActivity, val file: MediaFile, val newName: String?) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The file on disk at the MediaFile's path.
        val source = File(file.path)
        when (action) {
            // The database entry is removed only after the file is gone; a failed delete leaves
            // both as they were.
            0 -> if (source.delete()) act.localFileDB.removeFile(file)
            // Renames within the same folder. An empty name or a failed rename leaves both disk
            // and database unchanged.
            1 -> if (!newName.isNullOrEmpty() && source.renameTo(File(source.parentFile, newName))) {
                act.localFileDB.renameFile(file, newName)
            }
            // The hide actions return early: deleteOrHideFile takes 0 for the file and 1 for its
            // folder, and no re-sort runs here.
            2 -> return act.deleteOrHideFile(file, 0)
            3 -> return act.deleteOrHideFile(file, 1)
        }
        // Reached after a delete, a rename or any other action number, whether or not the change
        // worked.
        act.performSortAction(1)
    }
}

/** "Play on cast" of the play-option dialog, behind the premium check as onPlayCast is. */
class PlayOnCastListener(val act: MainActivity, val movies: Movies) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Playback on cast (mode 1) starts only when the premium check calls onClose.
        act.init.app.checkPremium(act, true, object : PremiumChecker.OnCloseListener {
            override fun onClose() = act.playMovies(1, movies)
        })
    }
}

/** "Play video" of the play-option dialog. */
class PlayVideoListener(val act: MainActivity, val movies: Movies) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = act.playMovies(0, movies)
}

/** Receives the Movies FileProcessor made of a selected local file and plays it here. */
class ProcessCallback(val act: MainActivity) {
    /**
     * Always plays here (mode 0), never on cast.
     */
    fun onProcessed(movies: Movies) = act.playMovies(0, movies)
}

/** Shows (true) or hides MainActivity's loading indicator. */
class SetLoadingRunnable(val show: Boolean, val act: MainActivity) : Runnable {
    override fun run() = if (show) act.progressHelper.show() else act.progressHelper.hide()
}
