/*
 * Describes one subtitle source and turns it into either a Cast MediaTrack or a player subtitle
 * configuration.
 */
package com.lanmelia.streamcast.model.videoplayer

import android.net.Uri

import com.google.android.gms.cast.MediaTrack

import d9.b_2

import k4.t0_2

class SubtitleURL(
  @b_2("url") var url: String = "",
  @b_2("mime_type") var mimeType: String = "application/x-subrip",
  @b_2("language") var language: String = "",
  @b_2("support_cast") var supportCast: Boolean = false,
  var size: Long = 100000L,
  var socketUrl: String? = null
) {

  /**
   * Prefers socketUrl over url for the content id, and uses position as the track id.
   */
  fun getMediaTrack(position: Long): MediaTrack {
    val urlSubtitle = socketUrl ?: url

    return MediaTrack.Builder(position, MediaTrack.TYPE_TEXT)
      .setName(language)
      .setContentId(urlSubtitle)
      .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
      .build()
  }

  /**
   * Unlike getMediaTrack, this always builds from url and ignores socketUrl.
   */
  fun getMediaItemSubtitleConfiguration(): t0_2.k_2 {
    val subtitle = t0_2.k_2.a_2(Uri.parse(url))
    subtitle.c = language
    subtitle.b = mimeType

    return subtitle.a()
  }

  /**
   * True only for SubRip with no socketUrl yet; a text/vtt subtitle returns false.
   */
  fun needLocalhost(): Boolean {
    return mimeType == "application/x-subrip" && socketUrl == null
  }
}
