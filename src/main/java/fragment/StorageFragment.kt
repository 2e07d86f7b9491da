/*
 * Shows the .srt files it finds as tappable rows and hands the tapped File to the view model's
 * listener. On creation it either lists at once or registers itself as permissionRequester and
 * requests access. In the second case the list stays empty until onPermissionGranted runs.
 */
package fragment

import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.lanmelia.streamcast.activity.VideoPlayer
import java.io.File
import viewmodel.PlayerViewModel

/**
 * Picks a local .srt (beside the video or on the storage) for VideoPlayer.loadLocalSubtitle. Without the
 * storage permission it asks for it (212); VideoPlayer calls onPermissionGranted on a grant.
 */
class StorageFragment : Fragment() {
    private val viewModel: PlayerViewModel by activityViewModels()
    /**
     * Filled by showFiles; it is created in onCreateView before any listing.
     */
    private lateinit var list: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = LinearLayout(container?.context ?: requireContext()).apply { orientation = LinearLayout.VERTICAL }
        if (viewModel.storagePermission.hasPermission()) showFiles() else {
            viewModel.permissionRequester = this
            viewModel.storagePermission.request()
        }
        return ScrollView(list.context).apply { addView(list) }
    }

    fun onPermissionGranted() {
        // Cleared so the view model no longer holds this fragment once the grant has arrived.
        viewModel.permissionRequester = null
        showFiles()
    }

    private fun showFiles() {
        // Emptied first so a second call does not add every row twice.
        list.removeAllViews()
        // The search roots are the folder holding the video when its url is not an http one, and
        // the storage root. A folder that cannot be worked out is null and is dropped.
        val roots = listOfNotNull(
            (requireActivity() as VideoPlayer).movies.url.takeIf { !it.startsWith("http") }
                ?.let { Uri.parse(it).path }?.let { File(it).parentFile },
            Environment.getExternalStorageDirectory()
        )
        // Each root is walked to four levels below it. The extension check ignores case, so .SRT
        // matches too.
        val files = roots.flatMap { root -> root.walkTopDown().maxDepth(4).filter { it.isFile && it.name.endsWith(".srt", true) }.toList() }
        // distinct drops a file found from both roots, for example when the video folder lies
        // within four levels of the storage root.
        for (file in files.distinct()) {
            list.addView(TextView(list.context).apply {
                text = file.name
                setOnClickListener { viewModel.listener?.onSubtitleFile(file) }
            })
        }
    }
}
