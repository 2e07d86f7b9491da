package com.lanmelia.streamcast.model.main;

import androidx.multidex.a;

import com.google.gson.annotations.b;

public final class Security {

    @b("finding_nemo")
    private String findingNemo = "";

    /**
     * Defaults to the text "[]", not an empty string, so code that reads it as a JSON array sees
     * zero entries rather than empty input.
     */
    @b("check_sum")
    private String checkSum = "[]";

    @b("adping_url")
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
        a.e(adPingUrl, "<set-?>");
        this.adPingUrl = adPingUrl;
    }

    public final void setCheckSum(String checkSum) {
        a.e(checkSum, "<set-?>");
        this.checkSum = checkSum;
    }

    public final void setFindingNemo(String findingNemo) {
        a.e(findingNemo, "<set-?>");
        this.findingNemo = findingNemo;
    }
}
