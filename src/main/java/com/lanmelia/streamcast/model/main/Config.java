package com.lanmelia.streamcast.model.main;

import androidx.multidex.a;

import com.google.gson.annotations.b;
import com.lanmelia.streamcast.model.ads.AdConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field has a default, so a Config that was never filled in still yields non-null values
 * from all getters.
 */
public final class Config {

    @b("cast_app_id")
    private String castAppId = "4AA1815B";

    @b("cast_exo_app_id")
    private String castExoAppId = "A12D4273";

    @b("private_ads_banner")
    private String privateAdsBanner = "";

    @b("private_ads_dialog")
    private String privateAdsDialog = "";

    /**
     * security and adConfig start as fresh default objects, so chained reads such as
     * getSecurity().getCheckSum() work before any setter runs.
     */
    @b("security")
    private Security security = new Security();

    @b("ad_config")
    private AdConfig adConfig = new AdConfig();

    /**
     * The getter returns this same list, so callers that add or remove hosts change the config
     * itself; setAllowHostSocket stores the caller's list as given.
     */
    @b("allow_host_socket")
    private List<String> allowHostSocket = new ArrayList();

    public final AdConfig getAdConfig() {
        return adConfig;
    }

    public final List<String> getAllowHostSocket() {
        return allowHostSocket;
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

    public final void setAdConfig(AdConfig adConfig) {
        a.e(adConfig, "<set-?>");
        this.adConfig = adConfig;
    }

    public final void setAllowHostSocket(List<String> allowHostSocket) {
        a.e(allowHostSocket, "<set-?>");
        this.allowHostSocket = allowHostSocket;
    }

    public final void setCastAppId(String castAppId) {
        a.e(castAppId, "<set-?>");
        this.castAppId = castAppId;
    }

    public final void setCastExoAppId(String castExoAppId) {
        a.e(castExoAppId, "<set-?>");
        this.castExoAppId = castExoAppId;
    }

    public final void setPrivateAdsBanner(String privateAdsBanner) {
        a.e(privateAdsBanner, "<set-?>");
        this.privateAdsBanner = privateAdsBanner;
    }

    public final void setPrivateAdsDialog(String privateAdsDialog) {
        a.e(privateAdsDialog, "<set-?>");
        this.privateAdsDialog = privateAdsDialog;
    }

    public final void setSecurity(Security security) {
        a.e(security, "<set-?>");
        this.security = security;
    }
}
