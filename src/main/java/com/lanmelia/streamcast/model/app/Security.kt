/*
 * Security settings: an Int debug flag, findingNemo, checksum text that defaults to "[]", and the
 * adPing and update URLs.
 */
package com.lanmelia.streamcast.model.app

import d9.b_2

class Security {
    @b_2("has_debug")
    var hasDebug = 0

    @b_2("finding_nemo")
    var findingNemo = ""

    @b_2("check_sum")
    var checkSum = "[]"

    @b_2("adping_url")
    var adPingUrl = ""

    @b_2("update_url")
    var updateUrl = ""
}
