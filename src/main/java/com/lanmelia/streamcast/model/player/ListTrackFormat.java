package com.lanmelia.streamcast.model.player;

import b6.w_2;

import g4.q0_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Six independent lists. Nothing here keeps their sizes or indexes matched.
 */
public final class ListTrackFormat {

    private List<w_2> listVideo = new ArrayList<w_2>();
    private List<w_2> listText = new ArrayList<w_2>();
    private List<String> listVideoTitle = new ArrayList<String>();
    private List<String> listTextTitle = new ArrayList<String>();
    private List<q0_2> listVideoFormat = new ArrayList<q0_2>();
    private List<q0_2> listTextFormat = new ArrayList<q0_2>();

    /**
     * Empties the current lists in place, so any list passed to a setter or taken from a getter is
     * emptied too. An unmodifiable list makes this throw UnsupportedOperationException.
     */
    public final void clear(){
        listVideoTitle.clear();
        listTextTitle.clear();
        listVideo.clear();
        listText.clear();
        listVideoFormat.clear();
        listTextFormat.clear();
    }

    public final List<w_2> getListText() {
        return listText;
    }

    public final void setListText(List<w_2> list) {
        listText = list;
    }

    public final List<w_2> getListVideo() {
        return listVideo;
    }

    public final void setListVideo(List<w_2> list) {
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

    public final List<q0_2> getListVideoFormat() {
        return listVideoFormat;
    }

    public final void setListVideoFormat(List<q0_2> list) {
        listVideoFormat = list;
    }

    public final List<q0_2> getListTextFormat() {
        return listTextFormat;
    }

    public final void setListTextFormat(List<q0_2> list) {
        listTextFormat = list;
    }
}
