/*
 * Gson-mapped configuration holding two cast app ids, two private-ad strings, a nested Security
 * block, a nested AdConfig and a list of allowed hosts. Each field carries a SerializedName key,
 * so snake-case JSON keys fill the camel-case fields. When Gson builds the object through the
 * no-arg constructor, keys absent from the JSON leave the initializer defaults in place.
 */
package com.lanmelia.streamcast.model.main;


import com.google.gson.annotations.SerializedName;
import com.lanmelia.streamcast.model.ads.AdConfig;

import java.util.ArrayList;
import java.util.List;

public final class Config {

    /**
     * These two defaults apply only when the JSON omits the key; the values are kept exactly as
     * written.
     */
    @SerializedName("cast_app_id")
    private String castAppId = "4AA1815B";

    @SerializedName("cast_exo_app_id")
    private String castExoAppId = "A12D4273";

    @SerializedName("private_ads_banner")
    private String privateAdsBanner = "";

    @SerializedName("private_ads_dialog")
    private String privateAdsDialog = "";

    /**
     * The nested blocks start as fresh instances, so getSecurity and getAdConfig return non-null
     * for a config parsed without those keys; the setters accept null, which would undo that.
     */
    @SerializedName("security")
    private Security security = new Security();

    @SerializedName("ad_config")
    private AdConfig adConfig = new AdConfig();

    /**
     * The getter returns this same list object rather than a copy, so a caller that adds to it
     * changes the config itself; the setter likewise stores the caller's reference.
     */
    @SerializedName("allow_host_socket")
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
        this.adConfig = adConfig;
    }

    public final void setAllowHostSocket(List<String> allowHostSocket) {
        this.allowHostSocket = allowHostSocket;
    }

    public final void setCastAppId(String castAppId) {
        this.castAppId = castAppId;
    }

    public final void setCastExoAppId(String castExoAppId) {
        this.castExoAppId = castExoAppId;
    }

    public final void setPrivateAdsBanner(String privateAdsBanner) {
        this.privateAdsBanner = privateAdsBanner;
    }

    public final void setPrivateAdsDialog(String privateAdsDialog) {
        this.privateAdsDialog = privateAdsDialog;
    }

    public final void setSecurity(Security security) {
        this.security = security;
    }
}
