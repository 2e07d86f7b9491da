package com.lanmelia.streamcast.model.advertisment

import com.lanmelia.streamcast.model.advertisment.ads.AdmobConfig
import com.lanmelia.streamcast.model.advertisment.ads.AppLovinConfig
import com.lanmelia.streamcast.model.advertisment.ads.IronSourceConfig
import com.lanmelia.streamcast.model.advertisment.ads.SmaatoConfig
import com.lanmelia.streamcast.model.advertisment.ads.UnityConfig

import d9.b_2

/**
 * Every field has a default, so a new AdConfig is usable before any values are loaded.
 */
class AdConfig {

    /**
     * Kiểm soát random AD sẽ hiện theo tỉ lệ
     */
    @b_2("ad_random_selected")
    var adRandomSelected = 2

    /**
     * Kiểm soát random AD sẽ tắt theo tỉ lệ
     */
    @b_2("ad_random_finish")
    var adRandomFinish = 10

    /**
     * Default is 60 * 60 = 3600.
     */
    @b_2("admob_time_limit")
    var admobTimeLimit = 60 * 60

    /**
     * Thời gian trong player sẽ hiện AD
     */
    @b_2("ad_player_time")
    var adPlayerTime = 10

    //-----------------------------------

    @b_2("admob_config")
    var admobConfig = AdmobConfig()

    /**
     * Nested configs default to fresh instances, never null.
     */
    @b_2("ironsource_config")
    var ironSourceConfig = IronSourceConfig()

    @b_2("applovin_config")
    var appLovinConfig = AppLovinConfig()

    @b_2("smaato_config")
    var smaatoConfig = SmaatoConfig()

    @b_2("unity_config")
    var unityConfig = UnityConfig()

}
