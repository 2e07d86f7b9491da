/*
 * Top-level settings object holding two Cast app ids, the nested AdConfig, two private-ad strings,
 * a website and the nested Security block, each with a default. Getters return the stored objects,
 * so an AdConfig or Security edited through getAdConfig or getSecurity changes this Config in
 * place. Each setter passes its value to a_2.e with the text "<set-?>" before assigning it, which
 * the setters in the ads classes do not do.
 */
package com.lanmelia.streamcast.model.config;

import com.lanmelia.streamcast.model.ads.AdConfig;

import i1.a_2;

import ya.b_2;

/**
 * Main app config.
 */

public final class Config {

    /**
     * Both Cast ids start from fixed non-empty texts, while the other string fields start empty.
     */
    @b_2("cast_app_id")
    private String castAppId = "CAST_APP_ID_PLACEHOLDER";

    @b_2("cast_exo_app_id")
    private String castExoAppId = "CAST_EXO_APP_ID_PLACEHOLDER";

    /**
     * The nested objects are created eagerly, so their getters have something to return before any
     * value is set.
     */
    @b_2("ad_config")
    private AdConfig adConfig = new AdConfig();

    @b_2("private_ads_banner")
    private String privateAdsBanner = "";

    @b_2("private_ads_dialog")
    private String privateAdsDialog = "";

    @b_2("website")
    private String website = "";

    @b_2("security")
    private Security security = new Security();

    public final AdConfig getAdConfig() {
        return adConfig;
    }

    public final String getCastAppId() {
        return castAppId;
    }

    public final String getCastExoAppId() {
        return castExoAppId;
    }

    public final String getPrivateAdsBanner() {
        return privateAdsBanner;
    }

    public final String getPrivateAdsDialog() {
        return privateAdsDialog;
    }

    public final Security getSecurity() {
        return security;
    }

    public final String getWebsite() {
        return website;
    }

    public final void setAdConfig(AdConfig adConfig) {
        a_2.e(adConfig, "<set-?>");
        this.adConfig = adConfig;
    }

    public final void setCastAppId(String castAppId) {
        a_2.e(castAppId, "<set-?>");
        this.castAppId = castAppId;
    }

    public final void setCastExoAppId(String castExoAppId) {
        a_2.e(castExoAppId, "<set-?>");
        this.castExoAppId = castExoAppId;
    }

    public final void setPrivateAdsBanner(String privateAdsBanner) {
        a_2.e(privateAdsBanner, "<set-?>");
        this.privateAdsBanner = privateAdsBanner;
    }

    public final void setPrivateAdsDialog(String privateAdsDialog) {
        a_2.e(privateAdsDialog, "<set-?>");
        this.privateAdsDialog = privateAdsDialog;
    }

    public final void setSecurity(Security security) {
        a_2.e(security, "<set-?>");
        this.security = security;
    }

    public final void setWebsite(String website) {
        a_2.e(website, "<set-?>");
        this.website = website;
    }
}
