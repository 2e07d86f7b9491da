/*
 * Carries the single ironSource app id from JSON, defaulting to an empty string; unlike the other
 * networks it has no per-format unit ids.
 */
package com.lanmelia.streamcast.model.ads;


import com.google.gson.annotations.SerializedName;

public final class IronSourceConfig {

    @SerializedName("ironsource_app_id")
    private String ironsourceAppId = "";

    public final String getIronsourceAppId() {
        return ironsourceAppId;
    }

    public final void setIronsourceAppId(String ironsourceAppId) {
        this.ironsourceAppId = ironsourceAppId;
    }
}
