/*
 * Record of one media-store item: display name, path, size, uid, video width and height, date,
 * duration, content type, resolution, music title, album and artist, and a display color. Setters
 * store values without checks, and strings default to empty.
 */
package com.lanmelia.streamcast.model.mediastore;

import util.ColorUtil;

public final class Media {

    private long size;
    private int uid;

    private String displayName = "";
    private String path = "";
    /**
     * Width and height start at 0, the same value as an item with no video size set.
     */
    private int width;
    private int height;
    /**
     * Date and duration are kept as strings as given and are never parsed here, so any formatting
     * is up to the caller.
     */
    private String date = "";
    private String duration = "";
    private String contentType = "";
    private String resolution = "";
    private String musicTitle = "";
    private String musicAlbum = "";
    /**
     * The field name is used as it stands by getMusicArtis and setMusicArtis.
     */
    private String musicArtis = "";
    /**
     * Set once, when the object is built, by its own call to ColorUtil.randomColor(). It is final
     * with no setter, so copying the other fields into a new Media does not carry the color over.
     */
    private final long color = ColorUtil.randomColor();


    public final String getDisplayName() {
        return displayName;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final int getUid() {
        return uid;
    }

    public final void setUid(int uid) {
        this.uid = uid;
    }

    public final int getWidth() {
        return width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final String getDate() {
        return date;
    }

    public final void setDate(String date) {
        this.date = date;
    }

    /**
     * Returns the color fixed at construction. It cannot be changed afterwards.
     */
    public final long getColor() {
        return color;
    }

    public final String getDuration() {
        return duration;
    }

    public final void setDuration(String duration) {
        this.duration = duration;
    }

    public final String getContentType() {
        return contentType;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public final String getResolution() {
        return resolution;
    }

    public final void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public final String getMusicTitle() {
        return musicTitle;
    }


    public final void setMusicTitle(String musicTitle) {
        this.musicTitle = musicTitle;
    }

    public final String getMusicAlbum() {
        return musicAlbum;
    }

    public final void setMusicAlbum(String musicAlbum) {
        this.musicAlbum = musicAlbum;
    }

    public final String getMusicArtis() {
        return musicArtis;
    }

    public final void setMusicArtis(String musicArtis) {
        this.musicArtis = musicArtis;
    }
}
