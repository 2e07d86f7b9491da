/*
 * Gson-mapped notification payload with up to three NotifData sections, under the JSON keys
 * "app_update", "info" and "app_promote". A section whose key is missing from the JSON keeps its
 * initial value, null, so callers must null-check each getter.
 */
package com.lanmelia.streamcast.model.notification;

import com.google.gson.annotations.SerializedName;

public final class FirebaseMsg {

    /**
     * For appUpdate and appPromote, the SerializedName key differs from the Java field name.
     */
    @SerializedName("app_update")
    private NotifData appUpdate;
    /**
     * The key matches the field name here, so only appUpdate and appPromote rename.
     */
    @SerializedName("info")
    private NotifData info;
    @SerializedName("app_promote")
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
