package com.lanmelia.streamcast.model.ads;

import i1.a_2;

import ya.b_2;

/**
 * Ids start as empty strings; only the annotation keys must match the incoming data.
 */
public final class AppLovinConfig {

    @b_2("applovin_banner_id")
    private String applovinBannerId = "";

    @b_2("applovin_interstitial_id")
    private String applovinInterstitialId = "";

    @b_2("applovin_video_id")
    private String applovinVideoId = "";

    public final String getApplovinBannerId() {
        return applovinBannerId;
    }

    public final String getApplovinInterstitialId() {
        return applovinInterstitialId;
    }

    public final String getApplovinVideoId() {
        return applovinVideoId;
    }

    public final void setApplovinBannerId(String applovinBannerId) {
        a_2.e(applovinBannerId, "<set-?>");
        this.applovinBannerId = applovinBannerId;
    }

    public final void setApplovinInterstitialId(String applovinInterstitialId) {
        a_2.e(applovinInterstitialId, "<set-?>");
        this.applovinInterstitialId = applovinInterstitialId;
    }

    public final void setApplovinVideoId(String applovinVideoId) {
        a_2.e(applovinVideoId, "<set-?>");
        this.applovinVideoId = applovinVideoId;
    }
}
