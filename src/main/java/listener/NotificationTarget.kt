/*
 * Glide hands the loaded bitmap or a failure to this target. Either way the notification is shown
 * once, and the executor passed in is shut down so it takes no more tasks.
 */
package listener

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.lanmelia.streamcast.model.notification.NotifData
import com.lanmelia.streamcast.services.FirebaseMSC
import java.util.concurrent.ExecutorService

/** Glide target of FirebaseMSC's bundled picture: shows the notification, then shuts its pool down. */
class NotificationTarget(
    private val data: NotifData,
    private val service: FirebaseMSC,
    private val executor: ExecutorService
) : CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        service.showNotification(data, resource)
        executor.shutdown()
    }

    // A picture that cannot be loaded leaves a text-only notification.
    override fun onLoadFailed(errorDrawable: Drawable?) {
        service.showNotification(data, null)
        executor.shutdown()
    }

    /**
     * Nothing to release: the bitmap is handed on in onResourceReady and not kept here.
     */
    override fun onLoadCleared(placeholder: Drawable?) {}
}
