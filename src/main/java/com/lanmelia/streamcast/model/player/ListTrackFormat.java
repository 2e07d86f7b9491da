/*
 * Collects the track options offered for playback in three groups, each with a video list and a
 * text list: selection overrides, display titles and Formats. Nothing here keeps the lists the
 * same length. Getters return the live lists, and setters replace them by reference.
 */
package com.lanmelia.streamcast.model.player;

import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.List;

public final class ListTrackFormat {

    private List<TrackSelectionOverride> listVideo = new ArrayList<TrackSelectionOverride>();
    private List<TrackSelectionOverride> listText = new ArrayList<TrackSelectionOverride>();
    private List<String> listVideoTitle = new ArrayList<String>();
    private List<String> listTextTitle = new ArrayList<String>();
    private List<Format> listVideoFormat = new ArrayList<Format>();
    private List<Format> listTextFormat = new ArrayList<Format>();

    /**
     * Empties the current list objects in place, so any list a caller got earlier from a getter
     * becomes empty too. If a setter stored an immutable list, clear() on it throws
     * UnsupportedOperationException; if a setter stored null, this throws a NullPointerException.
     */
    public final void clear(){
        listVideoTitle.clear();
        listTextTitle.clear();
        listVideo.clear();
        listText.clear();
        listVideoFormat.clear();
        listTextFormat.clear();
    }

    public final List<TrackSelectionOverride> getListText() {
        return listText;
    }

    public final void setListText(List<TrackSelectionOverride> list) {
        listText = list;
    }

    public final List<TrackSelectionOverride> getListVideo() {
        return listVideo;
    }

    public final void setListVideo(List<TrackSelectionOverride> list) {
        listVideo = list;
    }

    public final List<String> getListVideoTitle() {
        return listVideoTitle;
    }

    public final void setListVideoTitle(List<String> list) {
        listVideoTitle = list;
    }

    public final List<String> getListTextTitle() {
        return listTextTitle;
    }

    public final void setListTextTitle(List<String> list) {
        listTextTitle = list;
    }

    public final List<Format> getListVideoFormat() {
        return listVideoFormat;
    }

    public final void setListVideoFormat(List<Format> list) {
        listVideoFormat = list;
    }

    public final List<Format> getListTextFormat() {
        return listTextFormat;
    }

    public final void setListTextFormat(List<Format> list) {
        listTextFormat = list;
    }
}
