/*
 * Stores where playback of one item stopped (lastPosition, 0 by default) along with the chosen
 * subtitle and its title, keyed by uid. All strings start empty.
 */
package com.lanmelia.streamcast.model.player;

public final class PlayLog {

    private long lastPosition;
    private String uid = "";
    private String subtitle = "";
    private String titleSub = "";

    public final String getUid() {
        return uid;
    }

    public final void setUid(String uid) {
        this.uid = uid;
    }

    public final long getLastPosition() {
        return lastPosition;
    }

    public final void setLastPosition(long lastPosition) {
        this.lastPosition = lastPosition;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final String getTitleSub() {
        return titleSub;
    }

    public final void setTitleSub(String titleSub) {
        this.titleSub = titleSub;
    }
}
