/*
 * Holds one license URL string for player setup, empty until set.
 */
package com.lanmelia.streamcast.model.player;

public final class ExoPlayerConfig {

    private String licenseUrl = "";

    public final String getLicenseUrl() {
        return licenseUrl;
    }

    public final void setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }
}
