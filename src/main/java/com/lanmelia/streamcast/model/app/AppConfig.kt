/*
 * Root configuration: two Cast app IDs, nested AdConfig and Security objects, an ad dialog URL and
 * allowed socket hosts, a list that starts empty.
 */
package com.lanmelia.streamcast.model.app

import com.lanmelia.streamcast.model.advertisment.AdConfig

import d9.b_2

class AppConfig {

    @b_2("cast_app_id")
    var castAppId = "YOUR_CAST_APP_ID"

    @b_2("cast_exo_app_id")
    var castExoAppId = "YOUR_CAST_EXO_APP_ID"

    @b_2("ad_config")
    var adConfig = AdConfig()

    @b_2("security")
    var security = Security()

    @b_2("ad_dialog_url")
    var adDialogUrl = ""

    @b_2("allow_host_socket")
    var allowHostSocket: List<String> = arrayListOf()
}
