/*
 * Loads the tab's media through MediaLoader into a list held here, shows them with PickAdapter and
 * tracks the tapped uids in picked. It registers itself as the CastViewModel's permission listener
 * so that a grant reloads the list. The picked ids, in list order, go to the matching cast player
 * as an integer list extra.
 */
package fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.activity.MusicCastPlayer
import com.lanmelia.streamcast.activity.PhotosCastViewer
import com.lanmelia.streamcast.activity.VideosCastPlayer
import com.lanmelia.streamcast.model.mediastore.Media
import loader.MediaLoader
import permission.StoragePermission
import viewmodel.CastViewModel

/**
 * MainPage's media tabs: the device's videos (listType 2), photos (3) or music (4) from MediaStore.
 * Tapping rows picks them; "cast selected" opens the matching cast player with their ids in "list".
 */
class MediaListFragment : Fragment() {

    /**
     * Must be set before the view is created; it picks both the MediaStore table and the cast
     * player.
     */
    var listType: Int = 2
    private val viewModel: CastViewModel by activityViewModels()
    private var media: List<Media> = emptyList()
    /**
     * The uids of rows toggled on. Across reloads, only uids still listed are kept.
     */
    private val picked = HashSet<Int>()
    private lateinit var list: RecyclerView
    private lateinit var emptyText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_media_list, container, false)
        list = view.findViewById(R.id.mediaList)
        emptyText = view.findViewById(R.id.emptyText)
        list.adapter = PickAdapter()
        view.findViewById<View>(R.id.btnCastSelected).setOnClickListener { castPicked() }
        // Replaces any listener set earlier, so the tab created last is the one that reloads on a
        // grant.
        viewModel.permissionListener = object : CastViewModel.PermissionListener {
            override fun onPermissionGranted() = load()
        }
        load()
        return view
    }

    /** Lists the tab's media, newest first; without storage access it asks for it. */
    fun load() {
        // Returns before querying, and the list keeps whatever it showed.
        if (!StoragePermission(requireActivity()).hasPermission()) {
            emptyText.setText(R.string.grant_storage)
            emptyText.visibility = View.VISIBLE
            return
        }
        // No name filter and no id filter. The lambda overload passes on only successes, so a
        // failed query leaves the view unchanged.
        MediaLoader(requireContext()).load(listType, "DESC", null, emptyList()) { items: List<Media> ->
            media = items
            // Drops picks whose media are gone; for example, picked {5, 9} and a reload that lists
            // only 9 leaves {9}.
            picked.retainAll(items.map { it.uid }.toSet())
            list.adapter?.notifyDataSetChanged()
            // The text is set even when it will be hidden, replacing the permission prompt.
            emptyText.setText(R.string.no_media_found)
            emptyText.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun castPicked() {
        // Any other listType has no player, and the tap does nothing.
        val player = when (listType) {
            2 -> VideosCastPlayer::class.java
            3 -> PhotosCastViewer::class.java
            4 -> MusicCastPlayer::class.java
            else -> return
        }
        // Ordered as the list shows them, not as tapped. With nothing picked, the player still
        // starts, with an empty list.
        val ids = ArrayList(media.map { it.uid }.filter { it in picked })
        startActivity(Intent(requireContext(), player).putIntegerArrayListExtra("list", ids))
    }

    /**
     * Reads media and picked directly. Rows are plain TextViews whose activated state marks a
     * pick.
     */
    private inner class PickAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = media.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_media_pick, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = media[position]
            // The item layout's root must be a TextView, or this cast throws.
            val row = holder.itemView as TextView
            row.text = item.displayName
            row.isActivated = item.uid in picked
            row.setOnClickListener {
                // remove returns false when the uid was not picked, so a single tap toggles it
                // either way.
                if (!picked.remove(item.uid)) picked.add(item.uid)
                row.isActivated = item.uid in picked
            }
        }
    }
}
