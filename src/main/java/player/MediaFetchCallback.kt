/*
 * Feeds local subtitle results into VideoCastPlayer. Both cases go through select, which stores
 * the subtitle in subMediaMap under its uid and sets subtitlePath. Only a choice made from the
 * list also reloads the movie. Data that is neither a Media nor a list holding Media is dropped.
 */
package player

import android.widget.TextView
import com.lanmelia.streamcast.activity.VideoCastPlayer
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.model.mediastore.Media

/**
 * VideoCastPlayer's media callbacks. Case 0: the local subtitle restored from the play log
 * (one Media or null) is queued for the next load. Case 1: the list of local subtitles fills the
 * subtitle card; choosing one loads the movie again with that subtitle (through the local server)
 * and makes it the active track.
 */
class MediaFetchCallback(val activity: VideoCastPlayer, val type: Int) : (Any?) -> Unit {

    override fun invoke(data: Any?) {
        when (type) {
            0 -> (data as? Media)?.let { select(it) }
            1 -> {
                val list = activity.binding.listSubtitle
                // The list is cleared first, so a repeated result replaces the card's rows instead
                // of appending to them.
                list.removeAllViews()
                (data as? List<*>)?.filterIsInstance<Media>()?.forEach { media ->
                    val item = TextView(activity)
                    item.text = media.displayName
                    item.setPadding(24, 24, 24, 24)
                    item.setOnClickListener { choose(media) }
                    list.addView(item)
                }
            }
        }
    }

    private fun select(media: Media) {
        activity.subMediaMap[media.uid] = media
        activity.subtitlePath = media.path
    }

    private fun choose(media: Media) {
        select(media)
        activity.hideMenuOption()
        with(VideoCastPlayer) { activity.saveLastPosition() }
        // Without a server address, the local server is started, and its start is reported to
        // PlayerCallback case 2. In that case the active track is not set here.
        if (activity.serverAddress == null) {
            (activity.application as App).startLocalServer()
        } else {
            with(VideoCastPlayer) { activity.loadMedia() }
            // The subtitle's uid is passed as its Cast track id.
            activity.setActiveTracks(longArrayOf(media.uid.toLong()))
        }
    }
}
