/*
 * Looks up each child view of the video cast player layout once, when the binding is built, and
 * exposes them as fields. inflate creates the layout with no parent and passes it to bind. bind
 * casts the root to FrameLayout, and the constructor then resolves each id with findViewById.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.mediarouter.app.MediaRouteButton
import com.lanmelia.streamcast.R

/** View binding of R.layout.video_cast_player (hand-written). */
class VideoCastPlayerBinding(val root: FrameLayout) {
    /**
     * The fields are resolved in declaration order during construction; a layout that lacks one of
     * these ids, or holds a view of another class under it, makes construction throw.
     */
    val poster: ImageView = root.findViewById(R.id.poster)
    val layoutGesture: View = root.findViewById(R.id.layoutGesture)
    val backIcon: ImageView = root.findViewById(R.id.backIcon)
    val currentPlaying: TextView = root.findViewById(R.id.currentPlaying)
    val castDevices: TextView = root.findViewById(R.id.castDevices)
    val mediaRouteButton: MediaRouteButton = root.findViewById(R.id.mediaRouteButton)
    val layoutGestureView: LinearLayout = root.findViewById(R.id.layoutGestureView)
    val gestureIcon: ImageView = root.findViewById(R.id.gestureIcon)
    val gesturePercen: TextView = root.findViewById(R.id.gesturePercen)
    val gestureProgress: ProgressBar = root.findViewById(R.id.gestureProgress)
    val currentSubtitle: TextView = root.findViewById(R.id.currentSubtitle)
    val position: TextView = root.findViewById(R.id.position)
    val progress: SeekBar = root.findViewById(R.id.progress)
    val duration: TextView = root.findViewById(R.id.duration)
    val loading: ProgressBar = root.findViewById(R.id.loading)
    val iconSubEmbed: ImageView = root.findViewById(R.id.iconSubEmbed)
    val iconSubLocal: ImageView = root.findViewById(R.id.iconSubLocal)
    val adView: RelativeLayout = root.findViewById(R.id.adView)
    val layoutMenuOption: LinearLayout = root.findViewById(R.id.layoutMenuOption)
    val iconCloseCardMenu: ImageView = root.findViewById(R.id.iconCloseCardMenu)
    val layoutPermission: LinearLayout = root.findViewById(R.id.layoutPermission)
    val btnReqPermission: Button = root.findViewById(R.id.btnReqPermission)
    val layoutContent: View = root.findViewById(R.id.layoutContent)
    val listSubtitle: LinearLayout = root.findViewById(R.id.listSubtitle)

    companion object {
        // @JvmStatic lets Java code call inflate and bind as static methods of the class.
        @JvmStatic
        fun inflate(inflater: LayoutInflater): VideoCastPlayerBinding =
            bind(inflater.inflate(R.layout.video_cast_player, null, false))

        @JvmStatic
        fun bind(view: View): VideoCastPlayerBinding = VideoCastPlayerBinding(view as FrameLayout)
    }
}
