/*
 * Runs on the given executor to show the current track. The cover bytes are read from the file
 * first, then the title and cover are set on the main thread. A file without a cover, or one the
 * retriever cannot open, keeps the previous cover image. Shutting the executor down afterwards
 * stops it from accepting further tasks.
 */
package player

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import com.lanmelia.streamcast.activity.MusicCastPlayer
import com.lanmelia.streamcast.model.mediastore.Media
import java.util.concurrent.ExecutorService

/**
 * Own background jobs. Case 12: the now-playing track of
 * MusicCastPlayer: reads its embedded cover off the main thread, then shows title and cover, and
 * shuts its executor down.
 */
class NowPlayingTask(val media: Media, val activity: MusicCastPlayer, val executor: ExecutorService, val type: Int) : Runnable {
    override fun run() {
        when (type) {
            12 -> {
                val art = try {
                    MediaMetadataRetriever().run {
                        setDataSource(media.path)
                        embeddedPicture.also { release() }
                    }
                } catch (e: Exception) {
                    null
                }
                // View updates must run on the UI thread, so the cover bytes are also decoded
                // there.
                activity.runOnUiThread {
                    activity.binding.currentPlaying.text = media.displayName
                    if (art != null) activity.binding.albumArt.setImageBitmap(BitmapFactory.decodeByteArray(art, 0, art.size))
                }
                executor.shutdown()
            }
        }
    }
}
