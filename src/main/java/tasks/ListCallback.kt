/*
 * Runs queued MainActivity and fragment updates, reading a and b according to type. The unchecked
 * casts throw on a mismatched pair. Types 5 to 7 refresh the menu and loading state for the added
 * fragment, and type 7 also hands a pending streamUrl to the stream fragment. Types 9 and 10 pass
 * a scanned MediaFile list to the matching fragment.
 */
package tasks

import com.lanmelia.streamcast.model.mediastore.MediaFile
import com.lanmelia.streamcast.ui.activity.MainActivity
import fragments.LocalSubtitleFragment
import fragments.LocalVideoFragment
import fragments.StreamUrlFragment

/**
 * MainActivity's fragment tasks. 5, 6, 7 (a, b) = (MainActivity, the fragment just added): rebuild
 * the menu and the loading state; the stream fragment also loads the URL opened before it was there.
 * 9, 10 (a, b) = (LocalSubtitleFragment / LocalVideoFragment, its list): show the list.
 */
class ListCallback(val a: Any, val b: Any, val type: Int) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (type) {
            5, 6, 7 -> {
                val act = a as MainActivity
                act.invalidateOptionsMenu()
                act.updateLoadingState(b as androidx.fragment.app.Fragment)
                val path = act.streamUrl
                if (type == 7 && path != null) (b as StreamUrlFragment).apply {
                    url = path
                    currentMovies = null
                    load()
                }
            }
            9 -> (a as LocalSubtitleFragment).setItems(b as List<MediaFile>)
            10 -> (a as LocalVideoFragment).setItems(b as List<MediaFile>)
        }
    }
}
