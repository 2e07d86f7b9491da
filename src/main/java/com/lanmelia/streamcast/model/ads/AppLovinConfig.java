/*
 * Maps the three AppLovin unit ids (banner, interstitial and video) to JSON keys; it mirrors
 * AdmobConfig without an app-open id.
 */
package com.lanmelia.streamcast.model.ads;


import com.google.gson.annotations.SerializedName;

public final class AppLovinConfig {

    /**
     * Each id defaults to an empty string, which stays when the JSON omits its key.
     */
    @SerializedName("applovin_banner_id")
    private String applovinBannerId = "";

    @SerializedName("applovin_interstitial_id")
    private String applovinInterstitialId = "";

    @SerializedName("applovin_video_id")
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

    /**
     * There is no validation here, so null or any text is stored as given.
     */
    public final void setApplovinBannerId(String applovinBannerId) {
        this.applovinBannerId = applovinBannerId;
    }

    public final void setApplovinInterstitialId(String applovinInterstitialId) {
        this.applovinInterstitialId = applovinInterstitialId;
    }

    public final void setApplovinVideoId(String applovinVideoId) {
        this.applovinVideoId = applovinVideoId;
    }
}
