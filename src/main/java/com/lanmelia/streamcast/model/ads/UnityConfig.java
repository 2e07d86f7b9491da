package com.lanmelia.streamcast.model.ads;

import i1.a_2;

import ya.b_2;

/**
 * Only the app id has a placeholder default; the banner, interstitial and video ids start empty.
 */
public final class UnityConfig {

    /**
     * A non-empty placeholder, so an empty check will not catch a config that was never
     * overwritten.
     */
    @b_2("unity_app_id")
    private String unityAppId = "UNITY_APP_ID_PLACEHOLDER";

    @b_2("unity_banner_id")
    private String unityBannerId = "";

    @b_2("unity_interstitial_id")
    private String unityInterstitialId = "";

    @b_2("unity_video_id")
    private String unityVideoId = "";

    public final String getUnityAppId() {
        return unityAppId;
    }

    public final String getUnityBannerId() {
        return unityBannerId;
    }

    public final String getUnityInterstitialId() {
        return unityInterstitialId;
    }

    public final String getUnityVideoId() {
        return unityVideoId;
    }

    public final void setUnityAppId(String unityAppId) {
        a_2.e(unityAppId, "<set-?>");
        this.unityAppId = unityAppId;
    }

    public final void setUnityBannerId(String unityBannerId) {
        a_2.e(unityBannerId, "<set-?>");
        this.unityBannerId = unityBannerId;
    }

    public final void setUnityInterstitialId(String unityInterstitialId) {
        a_2.e(unityInterstitialId, "<set-?>");
        this.unityInterstitialId = unityInterstitialId;
    }

    public final void setUnityVideoId(String unityVideoId) {
        a_2.e(unityVideoId, "<set-?>");
        this.unityVideoId = unityVideoId;
    }
}
