/*
 * Routes Cast status events from RemoteMediaClient to one of two player screens. The type picks
 * the screen, and the caller must pass a matching activity because the cast is unchecked. On the
 * music screen, both status changes and queue changes resync the playback position.
 */
package mediaclient

import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.lanmelia.streamcast.activity.MusicCastPlayer
import com.lanmelia.streamcast.activity.VideoCastPlayer

/**
 * The cast players' RemoteMediaClient callbacks: 2 MusicCastPlayer follows the device's
 * queue; 4 VideoCastPlayer refreshes the subtitle label and keeps the position on each status update.
 */
class RemoteMediaClientCallback(val activity: Any, val type: Int) : RemoteMediaClient.Callback() {

    override fun onStatusUpdated() {
        // Any other type makes status updates do nothing.
        when (type) {
            2 -> {
                val activity = activity as MusicCastPlayer
                // An idle device that never got the queue gets it once the server's base URL is known.
                val state = activity.remoteMediaClient?.mediaStatus?.playerState
                if (state == MediaStatus.PLAYER_STATE_IDLE && !activity.autoplayStarted && activity.mediaBaseUrl != null) {
                    MusicCastPlayer.loadQueueToCast(activity)
                }
                activity.syncPlaybackPosition()
            }
            4 -> {
                val activity = activity as VideoCastPlayer
                activity.updateSubtitleInfo()
                // The position is saved on every status update, not only when playback stops.
                with(VideoCastPlayer) { activity.saveLastPosition() }
            }
        }
    }

    override fun onQueueStatusUpdated() {
        if (type == 2) (activity as MusicCastPlayer).syncPlaybackPosition()
    }
}
