/*
 * Rebuilds VideoPlayer's track lists from scratch on every track change. Each video or text track
 * adds a selection override, its format and a display name to parallel lists in trackFormats, so
 * one index addresses all three lists. After the pass it either selects the matched side-loaded
 * subtitle or only rebuilds the media info.
 */
package callbacks

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.lanmelia.streamcast.activity.VideoPlayer

/**
 * Fills VideoPlayer's trackFormats with the video and text tracks (named by DefaultTrackNameProvider),
 * selects a side-loaded subtitle by its id (localSubId, or playSubtitleTitle from the play log) once it
 * shows up, and rebuilds the media info.
 */
class PlaybackListener(private val activity: VideoPlayer) : Player.Listener {

    override fun onTracksChanged(tracks: Tracks) {
        val formats = activity.trackFormats
        // Cleared first, because indexes kept from an earlier call no longer match the new lists.
        formats.clear()
        var sideLoaded = -1
        for (group in tracks.groups) {
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                val override = TrackSelectionOverride(group.mediaTrackGroup, i)
                val title = activity.trackNameProvider.getTrackName(format)
                // Tracks of other types, audio among them, are skipped and appear in no list.
                when (group.type) {
                    C.TRACK_TYPE_VIDEO -> {
                        if (group.isTrackSelected(i)) activity.videoFormat = format
                        formats.listVideo.add(override)
                        formats.listVideoFormat.add(format)
                        formats.listVideoTitle.add(title)
                    }
                    C.TRACK_TYPE_TEXT -> {
                        val id = format.id
                        if (id != null && (id == activity.localSubId || id == activity.playSubtitleTitle))
                            // The index is taken before the add, so it is the match's position in
                            // listText; when several tracks match, the last one wins.
                            sideLoaded = formats.listText.size
                        formats.listText.add(override)
                        formats.listTextFormat.add(format)
                        formats.listTextTitle.add(title)
                    }
                }
            }
        }
        if (sideLoaded >= 0) {
            // Both ids are cleared before selecting, so a later track change, which this selection
            // may cause, does not select again.
            activity.localSubId = null
            activity.playSubtitleTitle = null
            activity.onTrackSelected(C.TRACK_TYPE_TEXT, sideLoaded)
        } else {
            // Runs only when nothing was matched; the other branch goes through onTrackSelected
            // instead.
            activity.buildMediaInfo()
        }
    }
}
