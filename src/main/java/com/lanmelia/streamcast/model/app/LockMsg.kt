/*
 * A lock flag that is off by default, with a URL and message whose defaults point users to the
 * store listing.
 */
package com.lanmelia.streamcast.model.app

import d9.b_2

class LockMsg {
    @b_2("lock")
    var lock: Boolean = false

    @b_2("url")
    var url: String = "https://play.google.com/store/apps/details?id=com.lanmelia.streamcast"

    @b_2("msg")
    var msg: String = "This app has deprecated and no longer support, please install new app"
}
