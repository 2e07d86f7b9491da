package com.lanmelia.streamcast.model.notification;

import ya.b_2;

/**
 * All three fields have no default and stay null until set.
 */
public final class FirebaseMsg {

    /**
     * For appUpdate and appPromote, the b_2 key differs from the Java field name.
     */
    @b_2("app_update")
    private NotifData appUpdate;
    @b_2("info")
    private NotifData info;
    @b_2("app_promote")
    private NotifData appPromote;

    public final NotifData getAppUpdate() {
        return appUpdate;
    }

    public final void setAppUpdate(NotifData appUpdate) {
        this.appUpdate = appUpdate;
    }

    public final NotifData getInfo() {
        return info;
    }

    public final void setInfo(NotifData info) {
        this.info = info;
    }

    public final NotifData getAppPromote() {
        return appPromote;
    }

    public final void setAppPromote(NotifData appPromote) {
        this.appPromote = appPromote;
    }
}
