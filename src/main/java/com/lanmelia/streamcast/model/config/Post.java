/*
 * Holds a mutable action, uid and signature, plus two values fixed at construction: the creation
 * time and a client version of 193.
 */
package com.lanmelia.streamcast.model.config;

/**
 * Post config.
 */

public final class Post {

    private int action;

    private String signature;

    private String uid;

    // Creation time in seconds since the epoch
    private final String time = String.valueOf(System.currentTimeMillis() / 1000L);

    private final int client_version;

    /**
     * time is set by its initializer before this body runs; the integer division truncates, so
     * 1700000000999 ms gives "1700000000".
     */
    public Post() {
        client_version = 193;
    }

    public final int getAction() {
        return action;
    }

    public final String getSignature() {
        return signature;
    }

    public final String getUid() {
        return uid;
    }

    public final void setAction(int action) {
        this.action = action;
    }

    public final void setSignature(String signature) {
        this.signature = signature;
    }

    public final void setUid(String uid) {
        this.uid = uid;
    }

}
