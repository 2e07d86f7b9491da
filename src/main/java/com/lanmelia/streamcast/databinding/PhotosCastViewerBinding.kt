/*
 * Builds the photo cast viewer's binding, either by inflating its layout or from a view already in
 * place. inflate hands its result to bind, so both paths look up the same six ids.
 */
package com.lanmelia.streamcast.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.RecyclerView
import com.lanmelia.streamcast.R

/** View binding of R.layout.photos_cast_viewer (written by hand). */
class PhotosCastViewerBinding(
    val root: View,
    val backBtn: ImageView,
    val btnPrev: ImageView,
    val btnNext: ImageView,
    val mediaRouteButton: MediaRouteButton,
    val deviceName: TextView,
    val recyclerView: RecyclerView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.photos_cast_viewer, null, false))

        /**
         * view must be the layout's root or contain all six ids among its descendants, or a null
         * reaches a non-null field and throws.
         */
        @JvmStatic
        fun bind(view: View) = PhotosCastViewerBinding(
            view, view.findViewById(R.id.backBtn), view.findViewById(R.id.btnPrev),
            view.findViewById(R.id.btnNext), view.findViewById(R.id.mediaRouteButton),
            view.findViewById(R.id.deviceName), view.findViewById(R.id.recyclerView)
        )
    }
}
