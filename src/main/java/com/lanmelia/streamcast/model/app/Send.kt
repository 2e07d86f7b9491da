/*
 * Captures a request snapshot at construction: the time, hard-coded version numbers, the OS SDK
 * level and a device string; device_id and signature start null and can be set later.
 */
package com.lanmelia.streamcast.model.app

import android.os.Build

class Send {
    /**
     * VersionCode of App
     */
    private val client_version: Int
    var device_id: String? = null
    private val time: String
    private val device: String
    var signature: String? = null
    private val os_version: Int
    private val security_version: Int
    private val ads_version: Int

    init {
        // Whole seconds, so 1700000000123 ms becomes "1700000000".
        time = (System.currentTimeMillis() / 1000).toString()
        client_version = 188

        device =
            Build.FINGERPRINT + " " + Build.DEVICE + " " + Build.MODEL + " " + Build.MANUFACTURER

        os_version = Build.VERSION.SDK_INT

        security_version = 187

        ads_version = 187
    }
}
