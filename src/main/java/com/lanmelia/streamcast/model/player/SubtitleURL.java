package com.lanmelia.streamcast.model.player;

import android.net.Uri;

import com.google.android.gms.cast.MediaTrack;

import g4.e1_2;
import g4.f1_2;

import qd.j_2;

import ya.b_2;

public final class SubtitleURL {

    @b_2("url")
    private String url = "";
    @b_2("mime_type")
    private String mimeType = "application/x-subrip";
    @b_2("language")
    private String language = "";
    @b_2("support_cast")
    private boolean supportCast;
    /**
     * Used as the size until setSize is called.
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
     * True only for an exact, case-sensitive application/x-subrip match with a null socketUrl. An
     * empty socketUrl counts as set here, while getMediaTrack treats it as unset.
     */
    public final boolean needLocalhost() {
        return "application/x-subrip".equals(mimeType) && socketUrl == null;
    }

    /**
     * Builds a new configuration from url on each call. socketUrl plays no part here.
     */
    public final f1_2 getMediaItemSubtitleConfiguration() {
        e1_2 subtitleConfiguration = new e1_2(Uri.parse(url));
        subtitleConfiguration.e = language;
        subtitleConfiguration.a = mimeType;
        return new f1_2(subtitleConfiguration);
    }

    public final MediaTrack getMediaTrack(long id,String localhost) {
        // Prefer the socket URL, pointed at the given local host, when one is set
        String cUrl;
        // An empty socketUrl falls back to url, the same as null.
        cUrl = !(socketUrl == null || socketUrl.length() == 0) ?
                j_2.S(socketUrl,"http://localhost",localhost)
                : url;
        return new MediaTrack(id,1,cUrl,null,language,null,1,null,null);
    }
}
