/*
 * Holds the four AdMob unit IDs (banner, interstitial, video and app open), each an annotated
 * mutable string.
 */
package com.lanmelia.streamcast.model.advertisment.ads

import d9.b_2

class AdmobConfig {
    @b_2("admob_banner_id")
    var admobBannerId = ""
    @b_2("admob_interstitial_id")
    var admobInterstitialId = ""
    @b_2("admob_video_id")
    var admobVideoId = ""
    @b_2("admob_app_open_id")
    var admobAppOpenId = ""
}
