/*
 * Supplies default caption styles: a b_2 value for local playback or for Chromecast, and a Cast
 * TextTrackStyle.
 */
package com.lanmelia.streamcast.model.videoplayer

import android.graphics.Color

import com.google.android.gms.cast.TextTrackStyle

import f6.b_2

class DefaultTextTrackStyle {
    /**
     * The two branches differ only in the fourth and fifth arguments: 0 with white for Chromecast,
     * 1 with black otherwise.
     */
    fun getCaptionStyleDefault(forChromecast: Boolean = false): b_2 {
        // Arguments: foreground, background, window, edge type, edge color, typeface
        return if (forChromecast) {
            b_2(
                Color.WHITE,
                255,
                255,
                0,
                Color.WHITE,
                null
            )
        } else {
            b_2(
                Color.WHITE,
                255,
                255,
                1,
                Color.BLACK,
                null
            )
        }
    }

    /**
     * Returns a new style on each call, so callers may change it freely.
     */
    fun getDefault(): TextTrackStyle {
        return TextTrackStyle().apply {
            backgroundColor = 255
            edgeColor = Color.BLACK
            edgeType = TextTrackStyle.EDGE_TYPE_OUTLINE
            fontScale = 0.75f
            foregroundColor = Color.WHITE
        }
    }
}
