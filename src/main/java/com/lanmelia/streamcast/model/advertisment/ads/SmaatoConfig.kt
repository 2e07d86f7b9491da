/*
 * Holds the Smaato publisher ID plus banner, interstitial and video IDs, each an annotated mutable
 * string.
 */
package com.lanmelia.streamcast.model.advertisment.ads

import d9.b_2

class SmaatoConfig {
    @b_2("smaato_publisher_id")
    var smaatoPublisherId = ""
    @b_2("smaato_banner_id")
    var smaatoBannerId = ""
    @b_2("smaato_interstitial_id")
    var smaatoInterstitialId = ""
    @b_2("smaato_video_id")
    var smaatoVideoId = ""
}
