/*
 * Holds three strings, findingNemo, checkSum and adPingUrl, each with a getter and with a setter
 * that passes the new value to a_2.e before storing it.
 */
package com.lanmelia.streamcast.model.config;

import i1.a_2;

import ya.b_2;

public final class Security {

    @b_2(value = "finding_nemo")
    private String findingNemo = "";

    /**
     * checkSum starts as the two-character text "[]" rather than empty, unlike the other two
     * fields.
     */
    @b_2(value = "check_sum")
    private String checkSum = "[]";

    @b_2(value = "adping_url")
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
        a_2.e(adPingUrl, "<set-?>");
        this.adPingUrl = adPingUrl;
    }

    public final void setCheckSum(String checkSum) {
        a_2.e(checkSum, "<set-?>");
        this.checkSum = checkSum;
    }

    public final void setFindingNemo(String findingNemo) {
        a_2.e(findingNemo, "<set-?>");
        this.findingNemo = findingNemo;
    }
}
