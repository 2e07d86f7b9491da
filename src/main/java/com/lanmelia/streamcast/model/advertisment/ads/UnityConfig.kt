/*
 * Holds the Unity app ID plus banner, interstitial and video IDs; only the app ID starts
 * non-empty.
 */
package com.lanmelia.streamcast.model.advertisment.ads

import d9.b_2

class UnityConfig {
    @b_2("unity_app_id")
    var unityAppId = "YOUR_UNITY_APP_ID"
    @b_2("unity_banner_id")
    var unityBannerId = ""
    @b_2("unity_interstitial_id")
    var unityInterstitialId = ""
    @b_2("unity_video_id")
    var unityVideoId = ""
}
