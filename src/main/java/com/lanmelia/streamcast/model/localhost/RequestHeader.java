/*
 * Mutable holder for the details of one request: method, header map, byte range, content length
 * and type, media type and a uid. Getters and setters only read or replace fields, with no checks.
 * Nothing ties hasRange to rangeStart and rangeEnd, so whoever fills this object must set all
 * three together.
 */
package com.lanmelia.streamcast.model.localhost;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RequestHeader {
    private int uid;
    private String method = "";
    /**
     * LinkedHashMap keeps headers in insertion order. getHeaders returns this live map, so a
     * caller's edits change this object; setHeaders swaps in the caller's map as is, including
     * null.
     */
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Both range ends start at 0, the same as a range that was never parsed, so read them only
     * when hasRange is true.
     */
    private long rangeStart;
    private long rangeEnd;
    private long contentLenght;
    private String contentType = "";
    /**
     * Starts at -1 and stays there until setMediaType is called, which tells an unset value apart
     * from a real type.
     */
    private int mediaType = -1;
    private boolean hasRange;
    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final boolean getHasRange() {
        return hasRange;
    }

    public final long getContentLenght() {
        return contentLenght;
    }

    public final long getRangeEnd() {
        return rangeEnd;
    }

    public final long getRangeStart() {
        return rangeStart;
    }

    public final String getContentType() {
        return contentType;
    }

    public final String getMethod() {
        return method;
    }

    public final void setHasRange(boolean hasRange) {
        this.hasRange = hasRange;
    }

    public final void setContentLenght(long contentLenght) {
        this.contentLenght = contentLenght;
    }

    public final void setRangeEnd(long rangeEnd) {
        this.rangeEnd = rangeEnd;
    }

    public final void setRangeStart(long rangeStart) {
        this.rangeStart = rangeStart;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public final void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public final int getMediaType() {
        return mediaType;
    }

    public final int getUid() {
        return uid;
    }

    public final void setUid(int uid) {
        this.uid = uid;
    }
}
