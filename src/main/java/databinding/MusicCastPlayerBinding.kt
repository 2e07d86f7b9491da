package databinding

import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textview.MaterialTextView

/** View binding of R.layout.music_cast_player; MusicCastPlayer looks the views up and builds it. */
class MusicCastPlayerBinding(
    val root: ConstraintLayout,
    val adView: RelativeLayout,
    val albumArt: ShapeableImageView,
    val backBtn: ShapeableImageView,
    val btnNext: ShapeableImageView,
    val btnPlayPause: ShapeableImageView,
    val btnPrev: ShapeableImageView,
    val currentDuration: MaterialTextView,
    val currentPlaying: MaterialTextView,
    val deviceName: MaterialTextView,
    val layoutBG: View,
    val loading: CircularProgressIndicator,
    val mediaRouteButton: MediaRouteButton,
    val recyclerView: RecyclerView,
    val repeatModeIcon: ShapeableImageView,
    val seekBar: AppCompatSeekBar,
    val setting: ShapeableImageView,
    val totalDuration: MaterialTextView
)
