/*
 * Holds the ad settings mapped to JSON by Gson: three integer tuning values plus one nested
 * settings object per ad network (AdMob, ironSource, Unity, AppLovin). Every field starts with a
 * default, so a JSON document that omits a key leaves that default in place, and the nested
 * getters then return an object rather than null. The getters hand out the stored objects
 * themselves, so changes made through them change this AdConfig.
 */
package com.lanmelia.streamcast.model.ads;


import com.google.gson.annotations.SerializedName;

public final class AdConfig {

    /**
     * No unit or range is checked on the three ints, and their defaults are 2, 10 and 10.
     */
    @SerializedName("ad_random_selected")
    private int adRandomSelected = 2;

    @SerializedName("ad_random_finish")
    private int adRandomFinish = 10;

    @SerializedName("ad_player_time")
    private int adPlayerTime = 10;

    @SerializedName("admob_config")
    private AdmobConfig admobConfig = new AdmobConfig();

    @SerializedName("ironsource_config")
    private IronSourceConfig ironSourceConfig = new IronSourceConfig();

    @SerializedName("unity_config")
    private UnityConfig unityConfig = new UnityConfig();

    @SerializedName("applovin_config")
    private AppLovinConfig appLovinConfig = new AppLovinConfig();

    public final int getAdPlayerTime() {
        return adPlayerTime;
    }

    public final int getAdRandomFinish() {
        return adRandomFinish;
    }

    public final int getAdRandomSelected() {
        return adRandomSelected;
    }

    public final AdmobConfig getAdmobConfig() {
        return admobConfig;
    }

    public final AppLovinConfig getAppLovinConfig() {
        return appLovinConfig;
    }

    public final IronSourceConfig getIronSourceConfig() {
        return ironSourceConfig;
    }

    public final UnityConfig getUnityConfig() {
        return unityConfig;
    }

    public final void setAdPlayerTime(int adPlayerTime) {
        this.adPlayerTime = adPlayerTime;
    }

    public final void setAdRandomFinish(int adRandomFinish) {
        this.adRandomFinish = adRandomFinish;
    }

    public final void setAdRandomSelected(int adRandomSelected) {
        this.adRandomSelected = adRandomSelected;
    }

    /**
     * Stores the reference as given, so the caller's object becomes this AdConfig's nested config;
     * null is accepted because nothing checks it.
     */
    public final void setAdmobConfig(AdmobConfig admobConfig) {
        this.admobConfig = admobConfig;
    }

    public final void setAppLovinConfig(AppLovinConfig appLovinConfig) {
        this.appLovinConfig = appLovinConfig;
    }

    public final void setIronSourceConfig(IronSourceConfig ironSourceConfig) {
        this.ironSourceConfig = ironSourceConfig;
    }

    public final void setUnityConfig(UnityConfig unityConfig) {
        this.unityConfig = unityConfig;
    }
}
