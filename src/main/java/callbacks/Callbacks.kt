package callbacks

import android.database.Cursor
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.Fragment
import androidx.loader.content.Loader
import com.google.android.gms.cast.framework.CastStateListener
import com.lanmelia.streamcast.activity.LocalSubtitle
import com.lanmelia.streamcast.activity.LocalVideos
import com.lanmelia.streamcast.ui.activity.MainActivity
import fragments.LocalSubtitleFragment
import fragments.LocalVideoFragment
import scan.ResolveListener
import java.io.File

/** 6: a cast state change rebuilds MainActivity's menu (resume-cast shows only with a device). */
class CastStateCallback(val act: MainActivity, val type: Int) : CastStateListener {
    override fun onCastStateChanged(state: Int) {
        // invalidateOptionsMenu makes the framework prepare the menu again, so every item is
        // re-evaluated for the new state.
        act.invalidateOptionsMenu()
    }
}

/**
 * 8: the MediaStore lookup by display name resolves to its _data path (a ResolveListener).
 * 9, 24, 25: back from the storage settings (MainActivity, LocalSubtitle, LocalVideos): with access
 * now granted, the scan starts (and MainActivity opens the parked stream URL).
 */
class ResultCallback(val target: Any, val type: Int) :
    Loader.OnLoadCompleteListener<Cursor>, ActivityResultCallback<ActivityResult> {

    override fun onLoadComplete(loader: Loader<Cursor>, data: Cursor?) {
        // Stays null unless there is a first row, it has a _data column, and that path exists on
        // disk now; onResolved is called in every case, with null on any miss.
        var path: String? = null
        if (data != null && data.moveToFirst()) {
            val index = data.getColumnIndex("_data")
            val p = if (index >= 0) data.getString(index) else null
            if (p != null && File(p).exists()) path = "file://$p"
        }
        (target as ResolveListener).onResolved(path)
    }

    override fun onActivityResult(result: ActivityResult?) {
        // The ActivityResult itself is ignored: only whether permission holds after the return
        // matters. Other type values do nothing.
        when (type) {
            9 -> (target as MainActivity).let {
                if (it.storagePermission.hasPermission()) {
                    it.performSortAction(3)
                    it.scanMediaFiles()
                    // The parked URL is cleared once it is opened, so a later return from settings
                    // does not open it again.
                    it.pendingStreamUrl?.let { url -> it.openStreamUri(url); it.pendingStreamUrl = null }
                }
            }
            24 -> (target as LocalSubtitle).let { if (it.storagePermission.hasPermission()) it.startScan() }
            25 -> (target as LocalVideos).let { if (it.storagePermission.hasPermission()) it.startScan() }
        }
    }
}

/** 5: after a local list is loaded, its header (sort order) and access panel are brought up to date. */
class UiUpdate(val fragment: Fragment, val act: MainActivity, val type: Int) : Runnable {
    override fun run() {
        // Each fragment gets the label of its own sort field from MainActivity; any other fragment
        // is left alone.
        when (fragment) {
            is LocalVideoFragment -> fragment.updateUi(act.getSortLabel(act.localVideoSort))
            is LocalSubtitleFragment -> fragment.updateUi(act.getSortLabel(act.localSubtitleSort))
        }
    }
}
