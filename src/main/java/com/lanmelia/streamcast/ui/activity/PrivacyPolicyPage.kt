/*
 * Shows the privacy policy as plain text in a scrollable view built in code, titled with the
 * privacy string.
 */
package com.lanmelia.streamcast.ui.activity

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lanmelia.streamcast.R

/** Shows the privacy policy text. */
class PrivacyPolicyPage : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.privacy)
        // The ScrollView holds a single TextView so a long policy can scroll; the padding of 32 is
        // in raw pixels, not dp.
        setContentView(ScrollView(this).apply {
            addView(TextView(context).apply {
                setPadding(32, 32, 32, 32)
                setText(R.string.privacy_policy)
            })
        })
    }
}
