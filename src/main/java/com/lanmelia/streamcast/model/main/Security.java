/*
 * Gson-mapped block of three string settings nested in Config; each field keeps its default when
 * its key is absent.
 */
package com.lanmelia.streamcast.model.main;


import com.google.gson.annotations.SerializedName;

public final class Security {

    @SerializedName("finding_nemo")
    private String findingNemo = "";

    /**
     * Defaults to the text "[]" rather than an empty string, so a caller that parses it as a JSON
     * array gets an empty array when the key is missing.
     */
    @SerializedName("check_sum")
    private String checkSum = "[]";

    @SerializedName("adping_url")
    private String adPingUrl = "";

    public final String getAdPingUrl() {
        return adPingUrl;
    }

    public final String getCheckSum() {
        return checkSum;
    }

    public final String getFindingNemo() {
        return findingNemo;
    }

    public final void setAdPingUrl(String adPingUrl) {
        this.adPingUrl = adPingUrl;
    }

    public final void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public final void setFindingNemo(String findingNemo) {
        this.findingNemo = findingNemo;
    }
}
