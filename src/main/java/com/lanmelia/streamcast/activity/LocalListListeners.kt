/*
 * Listener classes shared by LocalSubtitle and LocalVideos. Each holds the activity and branches
 * on its runtime class or on a type code, sets that activity's fields, then calls its static
 * refreshList or startScan. Search, sort and scan results all end in refreshList, which redraws
 * the list from the activity's current query, order and stored files.
 */
package com.lanmelia.streamcast.activity

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.adapter.MediaFileAdapter
import com.lanmelia.streamcast.model.mediastore.MediaFile
import scan.MediaScanner
import java.io.File

// Listeners of LocalSubtitle (type 0) and LocalVideos (type 1).

/** A row tap plays a video; a row action opens the confirm dialog (0 delete, 1 hide file, 2 hide folder). */
class FileItemListener(val act: AppCompatActivity) : MediaFileAdapter.Listener {
    override fun onItemClick(file: MediaFile) {
        // A tap in LocalSubtitle does nothing; only LocalVideos rows start playback.
        if (act is LocalVideos) {
            // The file's movies() go as Gson JSON in the "movies" extra, so VideoPlayer has to
            // decode that same type.
            act.startActivity(Intent(act, VideoPlayer::class.java).putExtra("movies", act.init.gson.toJson(file.movies())))
            // Called right after startActivity, so the slide animation applies to this transition.
            act.overridePendingTransition(R.anim.transit_from_right, R.anim.transit_to_left)
        }
    }

    override fun onItemAction(file: MediaFile, action: Int) {
        when (act) {
            is LocalSubtitle -> LocalSubtitle.showConfirmDialog(act, file, action)
            is LocalVideos -> LocalVideos.confirmAction(act, file, action)
        }
    }
}

/** Filters the list by the typed name. */
class SearchQueryListener(val act: AppCompatActivity, val type: Int) : SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String?): Boolean {
        // Submitting filters exactly as typing does, then clears the field's focus. The elvis goes
        // on to LocalSubtitle only when the activity is not LocalVideos or its searchView is null.
        onQueryTextChange(query)
        (act as? LocalVideos)?.searchView?.clearFocus() ?: (act as? LocalSubtitle)?.searchView?.clearFocus()
        return true
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // An empty string becomes null, so a cleared field and one never typed in give the same
        // filter.
        val query = newText?.takeIf { it.isNotEmpty() }
        // type must match the activity, 0 with LocalSubtitle and 1 with LocalVideos, or the cast
        // throws ClassCastException.
        when (type) {
            0 -> (act as LocalSubtitle).let { it.searchQuery = query; LocalSubtitle.refreshList(it) }
            1 -> (act as LocalVideos).let { it.query = query; LocalVideos.refreshList(it) }
        }
        return true
    }
}

/** Collapses the search field when it loses focus with nothing typed (LocalSubtitle 0, LocalVideos 1, MainActivity). */
class SearchFocusListener(val act: AppCompatActivity, val type: Int = 2) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Views other than a SearchView are ignored; a field that still holds text stays open when
        // it loses focus.
        val searchView = v as? SearchView ?: return
        if (!hasFocus && searchView.query.isNullOrEmpty()) searchView.onActionViewCollapsed()
    }
}

/** End of a scan (0 the start-up scan, 1 a rescan): store the files, stop loading, show the list. */
class ScanResultCallback(val act: AppCompatActivity, val mode: Int) : MediaScanner.Callback {
    override fun onScanned(mediaFiles: List<MediaFile>) {
        // In both branches the files are saved and the scan flag and loader cleared before
        // refreshList reads the stored files; the options menu is rebuilt after the flags change.
        when (act) {
            is LocalSubtitle -> {
                act.localFileDB.save(mediaFiles)
                act.scanStarted = false
                act.loading.hide()
                LocalSubtitle.refreshList(act)
            }
            is LocalVideos -> {
                act.localFileDB.save(mediaFiles)
                act.scanning = false
                act.loading.hide()
                LocalVideos.refreshList(act)
            }
        }
        act.invalidateOptionsMenu()
    }
}

/** 0: the rescan button; 1: the "Sort by" header, which lets the user pick an order. */
class ViewClickListener(val act: AppCompatActivity, val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> (act as? LocalSubtitle)?.startScan() ?: (act as LocalVideos).startScan()
            1 -> {
                // The options come from the activity's own sortOptions. The picked index, which,
                // is stored as that activity's sort field and the list is redrawn in that order;
                // picking an item also dismisses the dialog.
                val options = (act as? LocalSubtitle)?.sortOptions ?: (act as LocalVideos).sortOptions
                MaterialAlertDialogBuilder(act).setItems(options.toTypedArray()) { _, which ->
                    when (act) {
                        is LocalSubtitle -> { act.sortIndex = which; LocalSubtitle.refreshList(act) }
                        is LocalVideos -> { act.sortOrder = which; LocalVideos.refreshList(act) }
                    }
                }.show()
            }
        }
    }
}

/** "Yes" of the confirm dialog (0 LocalSubtitle, 1 LocalVideos): action 0 deletes, 1 hides the file, 2 its folder. */
class ConfirmClickListener(val action: Int, val act: AppCompatActivity, val file: MediaFile, val type: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (type) {
            0 -> (act as LocalSubtitle).let {
                // The row leaves localFileDB only when File.delete returned true.
                if (action == 0 && File(file.path).delete()) it.localFileDB.removeFile(file)
                // action - 1 maps 1 (hide file) to 0 and 2 (hide folder) to 1; delete, action 0,
                // passes -1 here.
                it.hideMedia(file, action - 1)
            }
            1 -> (act as LocalVideos).let {
                if (action == 0 && File(file.path).delete()) it.localFileDB.removeFile(file)
                it.updateFile(file, action - 1)
            }
        }
    }
}
