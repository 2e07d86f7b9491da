package com.lanmelia.streamcast.model.player;

import com.google.android.exoplayer2.ui.CaptionStyleCompat;

import com.google.android.gms.cast.TextTrackStyle;

public final class DefaultTextTrackStyle {

    /**
     * Builds a new object on every call, so callers may change the result without affecting other
     * callers.
     */
    public final TextTrackStyle getDefault() {
        TextTrackStyle textTrackStyle = new TextTrackStyle();
        textTrackStyle.setBackgroundColor(255);
        textTrackStyle.setEdgeColor(-16777216);
        textTrackStyle.setEdgeType(1);
        textTrackStyle.setFontScale(0.75f);
        textTrackStyle.setForegroundColor(-1);
        return textTrackStyle;
    }

    /**
     * Also returns a new instance on each call.
     */
    public final CaptionStyleCompat getCaptionStyleDefault() {
        return new CaptionStyleCompat(-1, 255, 255, 1, -16777216,null);
    }
}
