/*
 * Describes one playable item: title, URL, size, mime type, request headers, subtitle sources, DRM
 * scheme UUID with license URL and headers, poster, user agent and socket URL. Setters store
 * values without checks, and collection getters return the live objects. LastCast holds one of
 * these as the item being cast.
 */
package com.lanmelia.streamcast.model.player;

import util.ColorUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Movies {

    private String title = "";
    /**
     * Null until set, unlike title and url, which start empty.
     */
    private String uid;
    private String url = "";
    private long size;
    /**
     * Items whose type is never set are treated as MP4 video.
     */
    private String mimeType = "video/mp4";
    /**
     * Kept in insertion order; these are distinct from drmHeaders, which go with the license
     * request.
     */
    private Map<String, String> headers = new LinkedHashMap<String,String>();
    private List<SubtitleURL> listSubtitleURL = new ArrayList<SubtitleURL>();
    /**
     * uuid, lisenceUrl and poster stay null unless set, so a null uuid can mark an item with no
     * DRM.
     */
    private UUID uuid;
    private String lisenceUrl;
    private Map<String,String> drmHeaders = new LinkedHashMap<String,String>();
    private String poster;
    /**
     * Fixed at construction by ColorUtil.randomColor(), with no setter, so it is not carried over
     * when fields are copied into a new Movies.
     */
    private final long color = ColorUtil.randomColor();
    /**
     * Defaults to false. userAgent and socketUrl below default to null.
     */
    private boolean needSockedUrl;
    private String userAgent;
    private String socketUrl;

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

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

    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public final List<SubtitleURL> getListSubtitleURL() {
        return listSubtitleURL;
    }

    public final void setListSubtitleURL(List<SubtitleURL> listSubtitleURL) {
        this.listSubtitleURL = listSubtitleURL;
    }

    public final UUID getUuid() {
        return uuid;
    }

    public final void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public final String getLisenceUrl() {
        return lisenceUrl;
    }

    public final void setLisenceUrl(String lisenceUrl) {
        this.lisenceUrl = lisenceUrl;
    }

    public final Map<String, String> getDrmHeaders() {
        return drmHeaders;
    }

    public final void setDrmHeaders(Map<String, String> drmHeaders) {
        this.drmHeaders = drmHeaders;
    }

    public final String getUid() {
        return uid;
    }

    public final void setUid(String uid) {
        this.uid = uid;
    }

    public final String getPoster() {
        return poster;
    }

    public final void setPoster(String poster) {
        this.poster = poster;
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final long getColor() {
        return color;
    }

    public final boolean getNeedSockedUrl() {
        return needSockedUrl;
    }

    public final void setNeedSockedUrl(boolean needSockedUrl) {
        this.needSockedUrl = needSockedUrl;
    }

    public final String getUserAgent() {
        return userAgent;
    }

    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public final String getSocketUrl() {
        return socketUrl;
    }

    public final void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }

}
