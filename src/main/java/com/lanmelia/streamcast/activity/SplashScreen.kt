/*
 * Passes its launch extras on to MainPage, sets App.isReady, then finishes. Because it finishes,
 * going back from MainPage does not return here.
 */
package com.lanmelia.streamcast.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lanmelia.streamcast.core.App

/** The launcher: opens MainPage with the extras it was given (such as "notifData"). */
class SplashScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val main = Intent(this, MainPage::class.java)
        intent.extras?.let { main.putExtras(it) }
        startActivity(main)
        (application as App).isReady = true
        finish()
    }
}
