package com.lanmelia.streamcast.model.ads;

import i1.a_2;

import ya.b_2;

/**
 * Holds a single id, which starts as an empty string.
 */
public final class IronSourceConfig {

    @b_2("ironsource_app_id")
    private String ironsourceAppId = "";

    public final String getIronsourceAppId() {
        return ironsourceAppId;
    }

    public final void setIronsourceAppId(String ironsourceAppId) {
        a_2.e(ironsourceAppId, "<set-?>");
        this.ironsourceAppId = ironsourceAppId;
    }
}
