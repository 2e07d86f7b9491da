/*
 * Builds the first menu page in code: a vertical list of text rows inside a ScrollView, one row
 * per media info entry, then two tappable rows. A tap changes a field of the PlayerViewModel
 * shared with the activity, then increments uiChanges once the field is set.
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
import com.lanmelia.streamcast.R
import viewmodel.PlayerViewModel

/** The menu card's first page: the media info, then the resize and screen mode choices. */
class MenuFragment : Fragment() {
    private val viewModel: PlayerViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Uses the parent's context when there is one, else the fragment's own.
        val context = container?.context ?: requireContext()
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for (item in viewModel.mediaInfo) {
            list.addView(TextView(context).apply { text = getString(R.string.player_info_row, item.key, item.value) })
        }
        list.addView(TextView(context).apply {
            setText(R.string.player_resize)
            setOnClickListener {
                // Cycles through five values, so 4 + 1 wraps to 0.
                viewModel.resizeMode = (viewModel.resizeMode + 1) % 5
                // Bumped only after the mode is set, so anyone reading uiChanges sees the new
                // mode.
                viewModel.uiChanges.value++
            }
        })
        list.addView(TextView(context).apply {
            setText(R.string.player_screen_mode)
            setOnClickListener {
                // Flips between 0 and 1, as long as the value starts at one of them.
                viewModel.screenMode = 1 - viewModel.screenMode
                viewModel.uiChanges.value++
            }
        })
        return ScrollView(context).apply { addView(list) }
    }
}
