/*
 * Display details for one video, each held as ready-made text (path, title, folder, date,
 * duration, resolution, size, content type) plus a random display color. Because size and duration
 * are strings, nothing here compares or sorts them by value; whoever fills them decides the
 * format.
 */
package com.lanmelia.streamcast.model.mediastore;

import util.ColorUtil;

public final class MediaVideo {

    /**
     * Each instance gets its own color from ColorUtil.randomColor at construction, and setColor
     * can replace it.
     */
    private long color = ColorUtil.randomColor();
    private String path = "";
    private String title = "";
    private String folder = "";
    private String date = "";
    private String duration = "";
    private String resolution = "";
    /**
     * Stored as text, unlike the long size on MediaFile, so moving a value between the two needs a
     * conversion.
     */
    private String size = "";
    private String contentType = "";

    public final long getColor() {
        return color;
    }

    public final String getContentType() {
        return contentType;
    }

    public final String getDate() {
        return date;
    }

    public final String getDuration() {
        return duration;
    }

    public final String getFolder() {
        return folder;
    }

    public final String getPath() {
        return path;
    }

    public final String getResolution() {
        return resolution;
    }

    public final String getSize() {
        return size;
    }

    public final String getTitle() {
        return title;
    }

    public final void setColor(long color) {
        this.color = color;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public final void setDate(String date) {
        this.date = date;
    }

    public final void setDuration(String duration) {
        this.duration = duration;
    }

    public final void setFolder(String folder) {
        this.folder = folder;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public final void setSize(String size) {
        this.size = size;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
