package mediaclient

import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.lanmelia.streamcast.activity.MusicCastPlayer

/** MusicCastPlayer's RemoteMediaClient callbacks (merged; type 2: follow the device's queue). */
class RemoteMediaClientCallback(val activity: MusicCastPlayer, val type: Int) : RemoteMediaClient.Callback() {

    override fun onStatusUpdated() {
        if (type != 2) return
        // An idle device that never got the queue gets it once the server's base URL is known.
        val state = activity.remoteMediaClient?.mediaStatus?.playerState
        if (state == MediaStatus.PLAYER_STATE_IDLE && !activity.autoplayStarted && activity.mediaBaseUrl != null) {
            MusicCastPlayer.loadQueueToCast(activity)
        }
        activity.syncPlaybackPosition()
    }

    override fun onQueueStatusUpdated() {
        if (type == 2) activity.syncPlaybackPosition()
    }
}
