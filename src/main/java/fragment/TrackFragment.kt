/*
 * Builds a scrollable list of track titles from the VideoPlayer activity's trackFormats and
 * reports the tapped row to the view model's listener as (trackType, index). trackType must be set
 * before the view is created, because it picks both the title list and the first index.
 */
package fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.exoplayer2.C
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.activity.VideoPlayer
import viewmodel.PlayerViewModel

/** Lists the video (trackType C.TRACK_TYPE_VIDEO) or text (C.TRACK_TYPE_TEXT) tracks; a text list starts with the subtitles on/off row (index -1). */
class TrackFragment : Fragment() {
    var trackType = C.TRACK_TYPE_VIDEO
    private val viewModel: PlayerViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = container?.context ?: requireContext()
        val formats = (requireActivity() as VideoPlayer).trackFormats
        val titles = if (trackType == C.TRACK_TYPE_TEXT) formats.listTextTitle else formats.listVideoTitle
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // Text lists start at -1 so the toggle row comes first; with three titles the rows are -1,
        // 0, 1, 2.
        val first = if (trackType == C.TRACK_TYPE_TEXT) -1 else 0
        for (index in first until titles.size) {
            list.addView(TextView(context).apply {
                text = if (index < 0) getString(R.string.player_subtitles_toggle) else titles[index]
                // Each listener captures its own row's index.
                setOnClickListener { viewModel.listener?.onTrackSelected(trackType, index) }
            })
        }
        return ScrollView(context).apply { addView(list) }
    }
}
