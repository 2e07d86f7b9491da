/*
 * Turns the loaded list into the cast queue screen. It stores the tracks, builds the queue adapter
 * and wires the transport buttons, and only then starts the cast session. Casting each item to
 * Media throws ClassCastException for any other item type. Load failures are ignored, which leaves
 * the screen without a list.
 */
package mediaload

import adapter.MediaQueueAdapter
import android.database.Cursor
import com.lanmelia.streamcast.activity.MusicCastPlayer
import com.lanmelia.streamcast.model.mediastore.Media
import loader.LoadMediaListCallback
import org.json.JSONObject

/** MusicCastPlayer's loader callbacks (type 0: the tracks to cast are loaded). */
class MediaLoadCallback(val activity: MusicCastPlayer, val type: Int) : LoadMediaListCallback() {

    override fun onLoaded(data: List<Any>, cursor: Cursor) {
        when (type) {
            0 -> with(activity) {
                mediaList = data.map { it as Media }
                val adapter = MediaQueueAdapter(this).also { mediaAdapter = it }
                adapter.setItem(mediaList)
                binding.recyclerView.adapter = adapter
                // Prev/Next are bounded by the item the device reports as current.
                binding.btnPrev.setOnClickListener {
                    if (currentIndex > 0) remoteMediaClient?.queuePrev(JSONObject())
                }
                binding.btnNext.setOnClickListener {
                    // With three items and currentIndex 2, the check 2 < 2 fails and Next does
                    // nothing. On an empty list, itemCount - 1 is -1, so Next never fires.
                    if (currentIndex < adapter.itemCount - 1) remoteMediaClient?.queueNext(JSONObject())
                }
                binding.btnPlayPause.setOnClickListener { remoteMediaClient?.togglePlayback() }
                binding.setting.setOnClickListener { showRepeatModeMenu() }
                initCastSession(false)
            }
        }
    }

    override fun onFail(error: String?) {}
}
