package com.lanmelia.streamcast.model.ads;

import i1.a_2;

import ya.b_2;

/**
 * Every id starts as an empty string, so callers should treat empty as "not configured" rather
 * than expect null.
 */
public final class AdmobConfig {

    @b_2("admob_banner_id")
    private String admobBannerId = "";

    @b_2("admob_interstitial_id")
    private String admobInterstitialId = "";

    @b_2("admob_video_id")
    private String admobVideoId = "";

    @b_2("admob_app_open_id")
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

    public final void setAdmobAppOpenId(String admobAppOpenId) {
        a_2.e(admobAppOpenId, "<set-?>");
        this.admobAppOpenId = admobAppOpenId;
    }

    public final void setAdmobBannerId(String admobBannerId) {
        a_2.e(admobBannerId, "<set-?>");
        this.admobBannerId = admobBannerId;
    }

    public final void setAdmobInterstitialId(String admobInterstitialId) {
        a_2.e(admobInterstitialId, "<set-?>");
        this.admobInterstitialId = admobInterstitialId;
    }

    public final void setAdmobVideoId(String admobVideoId) {
        a_2.e(admobVideoId, "<set-?>");
        this.admobVideoId = admobVideoId;
    }
}
