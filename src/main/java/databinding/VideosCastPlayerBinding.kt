/*
 * Binds the videos cast player layout by passing the root and six looked-up children to the
 * constructor; inflate creates the layout with no parent and hands it to bind.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.RecyclerView
import com.lanmelia.streamcast.R

/** View binding of R.layout.videos_cast_player (written by hand). */
class VideosCastPlayerBinding(
    val root: View,
    val backBtn: ImageView,
    val setting: ImageView,
    val repeatModeIcon: ImageView,
    val mediaRouteButton: MediaRouteButton,
    val deviceName: TextView,
    val recyclerView: RecyclerView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.videos_cast_player, null, false))

        @JvmStatic
        fun bind(view: View) = VideosCastPlayerBinding(
            view, view.findViewById(R.id.backBtn), view.findViewById(R.id.setting),
            view.findViewById(R.id.repeatModeIcon), view.findViewById(R.id.mediaRouteButton),
            view.findViewById(R.id.deviceName), view.findViewById(R.id.recyclerView)
        )
    }
}
