/*
 * Holds the single IronSource app ID as an annotated mutable string.
 */
package com.lanmelia.streamcast.model.advertisment.ads

import d9.b_2

class IronSourceConfig {
    @b_2("ironsource_app_id")
    var ironsourceAppId = ""
}
