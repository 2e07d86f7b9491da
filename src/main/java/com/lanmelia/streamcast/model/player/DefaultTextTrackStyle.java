/*
 * Builds default subtitle styles for two players: a Cast TextTrackStyle and an ExoPlayer
 * CaptionStyleCompat, both with white text and a black outline. Each call returns a new object, so
 * a caller can change it without affecting later calls.
 */
package com.lanmelia.streamcast.model.player;

import android.graphics.Color;

import com.google.android.exoplayer2.ui.CaptionStyleCompat;

import com.google.android.gms.cast.TextTrackStyle;

public final class DefaultTextTrackStyle {

    public final TextTrackStyle getDefault() {
        TextTrackStyle textTrackStyle = new TextTrackStyle();
        textTrackStyle.setBackgroundColor(255);
        textTrackStyle.setEdgeColor(Color.BLACK);
        textTrackStyle.setEdgeType(TextTrackStyle.EDGE_TYPE_OUTLINE);
        // Scales the text to 75% of the receiver's default size.
        textTrackStyle.setFontScale(0.75f);
        textTrackStyle.setForegroundColor(Color.WHITE);
        return textTrackStyle;
    }

    public final CaptionStyleCompat getCaptionStyleDefault() {
        // The arguments are, in order: foreground, background, window color, edge type, edge color
        // and typeface; null selects the default typeface.
        return new CaptionStyleCompat(Color.WHITE, 255, 255, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null);
    }
}
