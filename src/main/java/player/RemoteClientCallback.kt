package player

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.lanmelia.streamcast.activity.VideoCastPlayer

/** RemoteMediaClient callback (case 4: VideoCastPlayer): each status update refreshes the subtitle label and keeps the position. */
class RemoteClientCallback(val activity: VideoCastPlayer, val type: Int) : RemoteMediaClient.Callback() {
    override fun onStatusUpdated() {
        activity.updateSubtitleInfo()
        with(VideoCastPlayer) { activity.saveLastPosition() }
    }
}
