package com.lanmelia.streamcast.model.localhost;

public final class StreamData {

    private int uid;
    private String path = "";
    private long size;
    /**
     * A plain long with no unit enforced here. It stays 0 until setLastAccess is called.
     */
    private long lastAccess;
    /**
     * Unlike RequestHeader, the headers here are one string, not a map, and are not parsed by this
     * class.
     */
    private String headers = "";
    private String userAgent = "";
    private String socketUrl = "";
    private int type;

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getHeaders() {
        return headers;
    }

    public final void setHeaders(String headers) {
        this.headers = headers;
    }

    public final String getUserAgent() {
        return userAgent;
    }

    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public final long getLastAccess() {
        return lastAccess;
    }

    public final void setLastAccess(long lastAccess) {
        this.lastAccess = lastAccess;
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


    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final String getSocketUrl() {
        return socketUrl;
    }

    public final void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }
}
