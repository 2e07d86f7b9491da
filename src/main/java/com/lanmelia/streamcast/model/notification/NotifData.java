/*
 * Data for one notification, filled by Gson from keyed JSON fields: type, title, description,
 * image, package and url. It also carries a locally generated notifId and an updateTime flag.
 * title and desc default to empty strings, while image, packageNM and url stay null when absent.
 */
package com.lanmelia.streamcast.model.notification;

import kotlin.random.Random;

import kotlin.ranges.IntRange;

import kotlin.random.RandomKt;

import com.google.gson.annotations.SerializedName;

public final class NotifData {

    /**
     * Defaults to 0 when the JSON has no "type" key.
     */
    @SerializedName("type")
    private int type;
    @SerializedName("title")
    private String title = "";
    @SerializedName("desc")
    private String desc = "";
    /**
     * Unlike title and desc, these three start as null, so callers must check them before use.
     */
    @SerializedName("image")
    private String image;
    @SerializedName("package")
    private String packageNM;
    @SerializedName("url")
    private String url;
    /**
     * notifId and updateTime carry no SerializedName key, unlike the fields above.
     */
    private String notifId;
    /**
     * Defaults to false, and nothing in this class sets it except setUpdateTime.
     */
    private boolean updateTime;

    /**
     * IntRange is inclusive at both ends, so there are 10001 possible ids, stored as decimal text
     * such as "4271". Two instances can draw the same id.
     */
    public NotifData() {
        // Random id in the range 0..10000
        notifId = String.valueOf(RandomKt.nextInt(Random.Default, new IntRange(0, 10000)));
    }

    public final String getNotifId() {
        return notifId;
    }

    public final void setNotifId(String notifId) {
        this.notifId = notifId;
    }

    public final boolean getUpdateTime() {
        return updateTime;
    }

    public final void setUpdateTime(boolean updateTime) {
        this.updateTime = updateTime;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getDesc() {
        return desc;
    }

    public final void setDesc(String desc) {
        this.desc = desc;
    }

    public final String getImage() {
        return image;
    }

    public final void setImage(String image) {
        this.image = image;
    }

    public final String getPackageNM() {
        return packageNM;
    }

    public final void setPackageNM(String packageNM) {
        this.packageNM = packageNM;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
