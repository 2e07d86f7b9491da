package com.lanmelia.streamcast.databinding

import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.android.material.textview.MaterialTextView

/** View binding of the local lists: type 0 R.layout.local_subtitle, 1 R.layout.local_videos (same views). */
class ActivityLocalVideosBinding(
    val root: ConstraintLayout,
    val adView: RelativeLayout,
    val btnRescan: MaterialButton,
    val layoutTop: ConstraintLayout,
    val progressCircular: CircularProgressIndicator,
    val recyclerView: RecyclerView,
    val toolbar: MaterialToolbar,
    val tvSortOrder: MaterialTextView,
    val type: Int
)
