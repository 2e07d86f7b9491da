/*
 * Turns AudioUtils volume callbacks into stored settings, and passes the menu fragments' track and
 * subtitle-file choices on to VideoPlayer unchanged.
 */
package callbacks

import com.lanmelia.streamcast.activity.VideoPlayer
import java.io.File
import util.AudioUtils

/** VideoPlayer's listener: keeps the volume in App.settings() ("volume") and takes the menu fragments' choices. */
class VideoPlayerListener(private val activity: VideoPlayer) : AudioUtils.VolumeListener {

    override fun onVolumeChanged(volume: Int) {
        val settings = activity.initializer.app.settings()
        // Inserting when the key is missing and updating otherwise keeps a single "volume" entry,
        // stored as the integer's decimal text.
        if (!settings.contains("volume")) settings.insert("volume", volume.toString())
        else settings.update("volume", volume.toString())
    }

    fun onTrackSelected(type: Int, index: Int) = activity.onTrackSelected(type, index)

    fun onSubtitleFile(file: File) = activity.loadLocalSubtitle(file, file.name, 0)
}
