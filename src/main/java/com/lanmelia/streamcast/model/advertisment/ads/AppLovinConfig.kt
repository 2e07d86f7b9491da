/*
 * Holds the AppLovin banner, interstitial and video IDs as annotated mutable strings, with no app
 * open entry.
 */
package com.lanmelia.streamcast.model.advertisment.ads

import d9.b_2

class AppLovinConfig {
    @b_2("applovin_banner_id")
    var applovinBannerId = ""
    @b_2("applovin_interstitial_id")
    var applovinInterstitialId = ""
    @b_2("applovin_video_id")
    var applovinVideoId = ""
}
