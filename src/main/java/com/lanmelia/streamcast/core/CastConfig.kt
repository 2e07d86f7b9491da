package com.lanmelia.streamcast.core

/**
 * App.castConfig: the DRM Cast receiver app id of the app configuration (the default of
 * model/main/Config, whose other settings nothing reads). castExoAppId is the receiver that
 * plays DRM streams with a licence URL.
 */
class CastConfig {
    var castExoAppId = "A12D4273"
}
