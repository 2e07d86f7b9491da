/*
 * Maps the Unity app id and its banner, interstitial and video unit ids to JSON keys, each
 * readable and writable without checks.
 */
package com.lanmelia.streamcast.model.ads;


import com.google.gson.annotations.SerializedName;

public final class UnityConfig {

    /**
     * Unlike every other id in these ad classes, the app id starts from a fixed non-empty text, so
     * an absent key never leaves it empty.
     */
    @SerializedName("unity_app_id")
    private String unityAppId = "UNITY_APP_ID_PLACEHOLDER";

    /**
     * The three unit ids default to empty strings.
     */
    @SerializedName("unity_banner_id")
    private String unityBannerId = "";

    @SerializedName("unity_interstitial_id")
    private String unityInterstitialId = "";

    @SerializedName("unity_video_id")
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
        this.unityAppId = unityAppId;
    }

    public final void setUnityBannerId(String unityBannerId) {
        this.unityBannerId = unityBannerId;
    }

    public final void setUnityInterstitialId(String unityInterstitialId) {
        this.unityInterstitialId = unityInterstitialId;
    }

    public final void setUnityVideoId(String unityVideoId) {
        this.unityVideoId = unityVideoId;
    }
}
