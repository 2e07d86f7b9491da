/*
 * Gson-mapped notice made of a lock flag, a link and a message; a fresh instance is unlocked and
 * carries a default link and message, which the JSON keys lock, url and msg replace when present.
 */
package com.lanmelia.streamcast.model.main;


import com.google.gson.annotations.SerializedName;

public final class LockMsg {

    /**
     * Defaults to false, so a response without the lock key leaves the notice off.
     */
    @SerializedName("lock")
    private boolean lock = false;

    @SerializedName("url")
    private String url = "https://play.google.com/store/apps/details?id=com.lanmelia.streamcast";

    @SerializedName("msg")
    private String msg = "This app has deprecated and no longer support, please install new app";

    public final boolean getLock() {
        return lock;
    }

    public final String getMsg() {
        return msg;
    }

    public final String getUrl() {
        return url;
    }

    public final void setLock(boolean lock) {
        this.lock = lock;
    }

    public final void setMsg(String msg) {
        this.msg = msg;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
