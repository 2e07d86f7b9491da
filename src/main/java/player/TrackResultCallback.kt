/*
 * Refreshes VideoCastPlayer's subtitle label when a track change request finishes. The result is
 * not inspected, so this happens on success and failure alike, and type is not read.
 */
package player

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import com.lanmelia.streamcast.activity.VideoCastPlayer

/** Result of setActiveMediaTracks (case 2: VideoCastPlayer): the subtitle label follows the new tracks. */
class TrackResultCallback(val activity: VideoCastPlayer, val type: Int) : ResultCallback<RemoteMediaClient.MediaChannelResult> {
    override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
        activity.updateSubtitleInfo()
    }
}
