package com.lanmelia.streamcast.model.player;

import c6.d_2;

import i6.t_2;

public final class DefaultTextTrackStyle {

    /**
     * Builds a new object on every call, so callers may change the result without affecting other
     * callers.
     */
    public final t_2 getDefault() {
        t_2 textTrackStyle = new t_2();
        textTrackStyle.e = 255;
        textTrackStyle.g = -16777216;
        textTrackStyle.f = 1;
        textTrackStyle.c_3 = 0.75f;
        textTrackStyle.d = -1;
        return textTrackStyle;
    }

    /**
     * Also returns a new instance on each call.
     */
    public final d_2 getCaptionStyleDefault() {
        return new d_2(-1, 255, 255, 1, -16777216,null);
    }
}
