package com.lanmelia.streamcast.model.main;

import androidx.multidex.a;

import com.google.gson.annotations.b;

/**
 * lock defaults to false while url and msg already hold text, so no field is null even if nothing
 * sets them.
 */
public final class LockMsg {

    @b("lock")
    private boolean lock = false;

    @b("url")
    private String url = "https://play.google.com/store/apps/details?id=com.lanmelia.streamcast";

    @b("msg")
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
        a.e(msg, "<set-?>");
        this.msg = msg;
    }

    public final void setUrl(String url) {
        a.e(url, "<set-?>");
        this.url = url;
    }
}
