/*
 * Describes one media item to play or cast, with its headers, subtitles and DRM details.
 */
package com.lanmelia.streamcast.model.videoplayer

import java.util.UUID

class Movies {
    var size: Long = 0L
    /**
     * Reading title or url before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var title: String
    var mimeType: String = "video/mp4"
    lateinit var url: String
    var headers: MutableMap<String, String> = mutableMapOf()
    var poster: String? = null
    var needSockedUrl: Boolean = false
    var socketUrl: String? = null
    var uuid: UUID? = null
    var uid: String? = null
    var lisenceUrl: String? = null
    var userAgent: String? = null
    var listSubtitleURL: MutableList<SubtitleURL> = mutableListOf()
    var drmHeaders: MutableMap<String, String> = mutableMapOf()
}
