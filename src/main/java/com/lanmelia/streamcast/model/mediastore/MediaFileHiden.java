/*
 * Pairs a path with an integer type; they default to an empty string and zero, and the class has
 * no logic beyond its accessors.
 */
package com.lanmelia.streamcast.model.mediastore;


public final class MediaFileHiden {

    private int type = 0;
    private String path = "";

    public final String getPath() {
        return this.path;
    }

    public final int getType() {
        return this.type;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final void setType(int type) {
        this.type = type;
    }
}
