/*
 * Receives the bitmap Glide decodes for the poster and shows it in VideoCastPlayer's poster view.
 * type is not read, so every instance targets that view.
 */
package player

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.lanmelia.streamcast.activity.VideoCastPlayer

/** Glide target that shows the movie's poster (case 0: VideoCastPlayer's poster view). */
class PosterTarget(val activity: VideoCastPlayer, val type: Int) : CustomTarget<Bitmap>() {
    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        activity.binding.poster.setImageBitmap(resource)
    }

    /**
     * Switching to the placeholder when Glide clears the load stops the view from drawing a bitmap
     * that Glide may reuse.
     */
    override fun onLoadCleared(placeholder: Drawable?) {
        activity.binding.poster.setImageDrawable(placeholder)
    }
}
