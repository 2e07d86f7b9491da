/*
 * Holds player DRM settings: a credentials flag, a protection system name and a license URL.
 */
package com.lanmelia.streamcast.model.videoplayer

class ExoPlayerConfig(
    var withCredentials: Boolean = false,
    var protectionSystem: String = "widevine",
    var licenseUrl: String = "",
)
