/*
 * Mutable record of one locally hosted item: an identifier, a path, header and user-agent strings,
 * an integer type, a last-access value and a size. Each field starts as an empty string or zero.
 * Each string setter passes the new value to a.e before storing it, so the getters return the last
 * value set or those defaults.
 */
package com.lanmelia.streamcast.model.localhost;

import androidx.multidex.a;

public final class LocalHostData {

    private String uid = "";
    private String path = "";
    private String headers = "";
    private String userAgent = "";
    private int type = 0;
    /**
     * This class gives lastAccess and size no unit, so callers decide what they measure; zero is
     * also their value before any setter runs.
     */
    private long lastAccess = 0L;
    private long size = 0L;

    public final String getHeaders() {
        return headers;
    }

    public final long getLastAccess() {
        return lastAccess;
    }

    public final String getPath() {
        return path;
    }

    public final long getSize() {
        return size;
    }

    public final int getType() {
        return type;
    }

    public final String getUid() {
        return uid;
    }

    public final String getUserAgent() {
        return userAgent;
    }

    public final void setHeaders(String headers) {
        a.e(headers, "<set-?>");
        this.headers = headers;
    }

    public final void setLastAccess(long lastAccess) {
        this.lastAccess = lastAccess;
    }

    public final void setPath(String path) {
        a.e(path, "<set-?>");
        this.path = path;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setUid(String uid) {
        a.e(uid, "<set-?>");
        this.uid = uid;
    }

    public final void setUserAgent(String userAgent) {
        a.e(userAgent, "<set-?>");
        this.userAgent = userAgent;
    }
}
