/*
 * Describes one media file on disk: its path, title, size, last-modified value, type code,
 * optional MediaVideo details and a display color. movies() turns the path into a file URI and
 * packs it into a Movies object for playback.
 */
package com.lanmelia.streamcast.model.mediastore;

import android.net.Uri;

import com.lanmelia.streamcast.model.player.Movies;

import java.io.File;

import util.ColorUtil;

public final class MediaFile {

    /**
     * Drawn from ColorUtil.randomColor once per instance, so two MediaFile objects for the same
     * path can get different colors.
     */
    private long color = ColorUtil.randomColor();
    private int fileType = 0;
    private long lastModif = 0L;
    /**
     * Starts null and stays null until setMediaVideo runs.
     */
    private MediaVideo mediaVideo;
    private long size = 0L;
    private String path = "";
    private String title = "";

    public final Movies movies() {
        String uri = Uri.fromFile(new File(this.path)).toString();
        Movies movies = new Movies();
        movies.setTitle(this.title);
        movies.setMimeType("video/mp4");
        movies.setPoster(uri);
        movies.setUrl(uri);
        movies.setUid(uri);
        return movies;
    }

    public final long getColor() {
        return this.color;
    }

    public final int getFileType() {
        return this.fileType;
    }

    public final long getLastModif() {
        return this.lastModif;
    }

    public final MediaVideo getMediaVideo() {
        return this.mediaVideo;
    }

    public final String getPath() {
        return this.path;
    }

    public final long getSize() {
        return this.size;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setColor(long color) {
        this.color = color;
    }

    public final void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public final void setLastModif(long lastModif) {
        this.lastModif = lastModif;
    }

    public final void setMediaVideo(MediaVideo mediaVideo) {
        this.mediaVideo = mediaVideo;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
