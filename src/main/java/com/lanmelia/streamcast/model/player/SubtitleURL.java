/*
 * Describes one subtitle source, filled by Gson from "url", "mime_type", "language" and
 * "support_cast". size and socketUrl are set only in code. It turns itself into an ExoPlayer
 * SubtitleConfiguration for local playback or a Cast MediaTrack for casting.
 */
package com.lanmelia.streamcast.model.player;

import android.net.Uri;

import com.google.android.gms.cast.MediaTrack;

import com.google.android.exoplayer2.MediaItem;

import com.google.gson.annotations.SerializedName;

public final class SubtitleURL {

    @SerializedName("url")
    private String url = "";
    @SerializedName("mime_type")
    private String mimeType = "application/x-subrip";
    @SerializedName("language")
    private String language = "";
    @SerializedName("support_cast")
    private boolean supportCast;
    /**
     * Default size used until setSize gives a real value.
     */
    private long size = 100000;
    private String socketUrl;

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final String getLanguage() {
        return language;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final String getSocketUrl() {
        return socketUrl;
    }

    public final void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    public final boolean getSupportCast() {
        return supportCast;
    }

    public final void setSupportCast(boolean supportCast) {
        this.supportCast = supportCast;
    }

    /**
     * True only for an exact, case-sensitive match of the SubRip type with socketUrl still null.
     * For example, "application/x-SubRip" gives false. An empty socketUrl also gives false here,
     * although getMediaTrack falls back to url for it. Putting the constant first avoids a
     * NullPointerException if mimeType is null.
     */
    public final boolean needLocalhost() {
        return "application/x-subrip".equals(mimeType) && socketUrl == null;
    }

    public final MediaItem.SubtitleConfiguration getMediaItemSubtitleConfiguration() {
        // The raw url string goes straight to Uri.parse, and socketUrl plays no part in local
        // playback.
        MediaItem.SubtitleConfiguration.Builder subtitleConfiguration = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(url));
        subtitleConfiguration.setLanguage(language);
        subtitleConfiguration.setMimeType(mimeType);
        return subtitleConfiguration.build();
    }

    public final MediaTrack getMediaTrack(long id,String localhost) {
        // Prefer the socket URL, pointed at the given local host, when one is set
        String cUrl;
        cUrl = !(socketUrl == null || socketUrl.length() == 0) ?
                socketUrl.replace("http://localhost",localhost)
                : url;
        // The id becomes the track id, so callers must pass ids that are unique within the media
        // item. language doubles as the track name.
        return new MediaTrack.Builder(id, MediaTrack.TYPE_TEXT).setContentId(cUrl).setName(language).setSubtype(MediaTrack.SUBTYPE_SUBTITLES).build();
    }
}
