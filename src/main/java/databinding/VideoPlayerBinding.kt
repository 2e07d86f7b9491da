/*
 * Binds the video player layout: inflate builds it with no parent, bind casts the root to
 * ConstraintLayout, and the private constructor resolves each child view by id once. Because the
 * constructor is private, a binding can only come from these two factories, so every instance
 * wraps a root that passed the cast.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.lanmelia.streamcast.R

/** View binding of R.layout.video_player (VideoPlayer). */
class VideoPlayerBinding private constructor(val root: ConstraintLayout) {
    /**
     * Lookups run in declaration order during construction; a missing id or a view of a different
     * class makes construction throw.
     */
    val playerView: StyledPlayerView = root.findViewById(R.id.playerView)
    val layoutGesture: View = root.findViewById(R.id.layoutGesture)
    /**
     * layoutGestureView and layoutMenuOption are typed as plain View, so only View methods are
     * reachable through them.
     */
    val layoutGestureView: View = root.findViewById(R.id.layoutGestureView)
    val gestureIcon: ImageView = root.findViewById(R.id.gestureIcon)
    val gesturePercen: TextView = root.findViewById(R.id.gesturePercen)
    val gestureProgress: ProgressBar = root.findViewById(R.id.gestureProgress)
    val layoutMenuOption: View = root.findViewById(R.id.layoutMenuOption)
    val iconCloseCardMenu: ImageView = root.findViewById(R.id.iconCloseCardMenu)
    val navigationMenu: BottomNavigationView = root.findViewById(R.id.navigationMenu)
    val lockIcon: ImageView = root.findViewById(R.id.lockIcon)
    val backIcon: ImageView = root.findViewById(R.id.backIcon)
    val settingIcon: ImageView = root.findViewById(R.id.settingIcon)
    val subtitleOffIcon: ImageView = root.findViewById(R.id.subtitleOffIcon)
    val title: TextView = root.findViewById(R.id.title)
    val loading: CircularProgressIndicator = root.findViewById(R.id.loading)

    companion object {
        // These lack @JvmStatic, so Java callers reach them through VideoPlayerBinding.Companion.
        fun inflate(inflater: LayoutInflater): VideoPlayerBinding =
            bind(inflater.inflate(R.layout.video_player, null, false))

        fun bind(view: View): VideoPlayerBinding = VideoPlayerBinding(view as ConstraintLayout)
    }
}
