/*
 * Groups the state of one cast: the Movies item, a cast session string, a media type, a list of
 * integer ids and an integer-keyed map of Media. Getters return the live collections, and setters
 * replace them by reference.
 */
package com.lanmelia.streamcast.model.mediastore;

import com.lanmelia.streamcast.model.player.Movies;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LastCast {

    /**
     * Null until setMovies is called, unlike the other fields, which start as empty values.
     */
    private Movies movies;
    private String castSession = "";
    private int mediaType;
    private List<Integer> list = new ArrayList<Integer>();
    /**
     * LinkedHashMap keeps keys in insertion order, so iteration follows the order in which the
     * entries were put.
     */
    private Map<Integer, Media> listSubMedia = new LinkedHashMap<Integer, Media>();



    public final Movies getMovies() {
        return movies;
    }

    public final void setMovies(Movies movies) {
        this.movies = movies;
    }


    public final String getCastSession() {
        return castSession;
    }

    public final void setCastSession(String castSession) {
        this.castSession = castSession;
    }


    public final List<Integer> getList() {
        return list;
    }

    public final void setList(List<Integer> list) {
        this.list = list;
    }

    public final int getMediaType() {
        return mediaType;
    }

    public final void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }


    public final Map<Integer, Media> getListSubMedia() {
        return listSubMedia;
    }

    public final void setListSubMedia(Map<Integer, Media> listSubMedia) {
        this.listSubMedia = listSubMedia;
    }


}
