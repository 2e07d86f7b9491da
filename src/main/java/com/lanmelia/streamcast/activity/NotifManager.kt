/*
 * Forwards a notification tap. The "notifData" JSON extra is parsed into NotifData with the
 * container's Gson, serialised again and passed to MainPage when the App reports isReady, or to
 * SplashScreen otherwise. A missing or unparsable extra, or any other exception, is swallowed, and
 * the activity then finishes itself whether or not anything was forwarded.
 */
package com.lanmelia.streamcast.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.model.notification.NotifData
import container.AppContainer

class NotifManager : AppCompatActivity() {

    var appInitializer: AppContainer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appInitializer = AppContainer(this, application as App)
        try {
            this.intent?.apply {
                val notifJson = getStringExtra("notifData")
                if (notifJson != null) {
                    val notifData = (appInitializer?.gson as Gson?)?.fromJson(
                        notifJson,
                        NotifData::class.java
                    )
                    if (notifData != null) {
                        val intent = if ((appInitializer?.app as App).isReady)
                            Intent(this@NotifManager, MainPage::class.java)
                        else
                            Intent(this@NotifManager, SplashScreen::class.java)
                        intent.putExtra("notifData", (appInitializer?.gson as Gson?)?.toJson(notifData))
                        // Clearing the task leaves the started page as the only activity in it.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                    }
                }
            }
        } catch (ignored: Exception) {

        }

        finish()
    }
}
