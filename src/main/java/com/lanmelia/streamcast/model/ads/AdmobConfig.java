/*
 * Maps the four AdMob unit ids (banner, interstitial, video and app open) to their JSON keys, and
 * each defaults to an empty string when absent.
 */
package com.lanmelia.streamcast.model.ads;


import com.google.gson.annotations.SerializedName;

public final class AdmobConfig {

    /**
     * Empty-string defaults mean a missing key yields "" from the getter rather than null, while
     * an explicit JSON value replaces it.
     */
    @SerializedName("admob_banner_id")
    private String admobBannerId = "";

    @SerializedName("admob_interstitial_id")
    private String admobInterstitialId = "";

    @SerializedName("admob_video_id")
    private String admobVideoId = "";

    @SerializedName("admob_app_open_id")
    private String admobAppOpenId = "";

    public final String getAdmobAppOpenId() {
        return admobAppOpenId;
    }

    public final String getAdmobBannerId() {
        return admobBannerId;
    }

    public final String getAdmobInterstitialId() {
        return admobInterstitialId;
    }

    public final String getAdmobVideoId() {
        return admobVideoId;
    }

    /**
     * Setters store whatever they receive, including null, with no check.
     */
    public final void setAdmobAppOpenId(String admobAppOpenId) {
        this.admobAppOpenId = admobAppOpenId;
    }

    public final void setAdmobBannerId(String admobBannerId) {
        this.admobBannerId = admobBannerId;
    }

    public final void setAdmobInterstitialId(String admobInterstitialId) {
        this.admobInterstitialId = admobInterstitialId;
    }

    public final void setAdmobVideoId(String admobVideoId) {
        this.admobVideoId = admobVideoId;
    }
}
