/*
 * Holds a lock flag together with a URL and a message text, all readable and writable. lock starts
 * false, the Java default, while url and msg start from fixed non-empty texts.
 */
package com.lanmelia.streamcast.model.config;

import i1.a_2;

import ya.b_2;

/**
 * Lockmsg config.
 */

public final class LockMsg {

    @b_2("lock")
    private boolean lock;

    @b_2("url")
    private String url = "https://play.google.com/store/apps/details?id=com.lanmelia.streamcast";

    @b_2("msg")
    private String msg = "This app has deprecated and no longer support, please install new app";

    public final boolean getLock() {
        return this.lock;
    }

    public final String getMsg() {
        return this.msg;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setLock(boolean lock) {
        this.lock = lock;
    }

    /**
     * msg and url go through a_2.e before assignment, but setLock, which takes a primitive, does
     * not.
     */
    public final void setMsg(String msg) {
        a_2.e(msg, "<set-?>");
        this.msg = msg;
    }

    public final void setUrl(String url) {
        a_2.e(url, "<set-?>");
        this.url = url;
    }
}
