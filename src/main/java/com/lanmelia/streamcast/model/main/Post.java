/*
 * Request body: the caller sets the device id, action code and signature, while time and
 * client_version are fixed when the object is built.
 */
package com.lanmelia.streamcast.model.main;

public final class Post {

    private String device_id;

    /**
     * Unix seconds as text, taken once at construction with integer division; for example, 5999 ms
     * gives "5".
     */
    private final String time = String.valueOf(System.currentTimeMillis() / 1000);

    /**
     * Both this and time are final and have no accessors, so they stay fixed for the life of the
     * object.
     */
    private final int client_version = 192;

    private int action;

    private String signature;

    public final int getAction() {
        return this.action;
    }

    public final String getDevice_id() {
        return this.device_id;
    }

    public final String getSignature() {
        return this.signature;
    }

    public final void setAction(int action) {
        this.action = action;
    }

    public final void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public final void setSignature(String signature) {
        this.signature = signature;
    }
}
