/*
 * Opens url in any app that handles ACTION_VIEW for it; when no app can, the exception is caught
 * and nothing happens.
 */
package com.lanmelia.streamcast.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/** Opens the url of a tapped notification. */
fun openNotification(activity: MainPage, url: String) {
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
    }
}
