/*
 * Groups video, audio and text tracks into three lists per kind (l_2 items, titles and n0_2
 * formats), and clear resets all of them together.
 */
package com.lanmelia.streamcast.model.videoplayer

import e6.l_2

import k4.n0_2

class ListTrackFormat {
    // Video
    var listVideo: MutableList<l_2> = arrayListOf()

    // Audio
    var listAudio: MutableList<l_2> = arrayListOf()

    // Text
    var listText: MutableList<l_2> = arrayListOf()

    /** List Title */
    // Video
    var listVideoTitle: MutableList<String> = mutableListOf()

    // Audio
    var listAudioTitle: MutableList<String> = mutableListOf()

    // Text
    var listTextTitle: MutableList<String> = mutableListOf()

    /** List Format */
    // Video
    var listVideoFormat: MutableList<n0_2> = mutableListOf()

    // Audio
    var listAudioFormat: MutableList<n0_2> = mutableListOf()

    // Text
    var listTextFormat: MutableList<n0_2> = mutableListOf()

    /**
     * Empties each of the nine lists in place rather than replacing them, so any code holding
     * these list references also sees them empty.
     */
    fun clear() {
        listVideoTitle.clear()
        listAudioTitle.clear()
        listTextTitle.clear()

        listVideo.clear()
        listAudio.clear()
        listText.clear()

        listVideoFormat.clear()
        listAudioFormat.clear()
        listTextFormat.clear()
    }
}
