/*
 * Shows a full-screen blocking page: it builds the binding by hand, reads a JSON LockMsg from the
 * "LockMsg" intent extra, shows its text, and opens its url when the button is pressed. Immersive
 * mode is reapplied on create, resume and focus gain. Back ends the whole process.
 */
package com.lanmelia.streamcast.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import container.AppContainer
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.google.gson.Gson
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.databinding.LockPageBinding
import com.lanmelia.streamcast.model.main.LockMsg
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.utility.SystemUiHelper

class LockPage : AppCompatActivity() {

    lateinit var decorView: View
    lateinit var ui: SystemUiHelper
    lateinit var binding: LockPageBinding
    lateinit var init: AppContainer

    companion object {
        const val INITIAL_STATE = 0
    }

    /**
     * Finishes every activity in the task and then kills the process. Errors are swallowed and
     * super is never called, so Back never returns to an earlier screen.
     */
    public override fun onBackPressed() {
        return try {
            finish()
            finishAffinity()
            Process.killProcess(Process.myPid())
            System.exit(0)
        } catch (_: Exception) { }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.lock_page, null, false)
        // A missing btnOpenUrl or lock_info view throws NullPointerException naming that resource.
        val btnOpenUrl = ViewBindings.findChildViewById<MaterialButton>(view, R.id.btnOpenUrl)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.btnOpenUrl))
        val lockInfo = ViewBindings.findChildViewById<MaterialTextView>(view, R.id.lock_info)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.lock_info))
        binding = LockPageBinding(view as ConstraintLayout, btnOpenUrl, lockInfo)
        setContentView(binding.root)

        val windowDecorView = window.decorView
        decorView = windowDecorView
        // ui must be set before refreshUi, or the lateinit throws.
        ui = SystemUiHelper(this, windowDecorView)
        refreshUi()

        init = AppContainer(this, application as App)

        // Keeps the default LockMsg when the extra is absent, is invalid JSON, or parses to null
        // (e.g. the text "null").
        var msg = LockMsg()
        val dataLockMsg = intent.getStringExtra("LockMsg")
        if (dataLockMsg != null) {
            try {
                val parsed = init.gson.fromJson(dataLockMsg, LockMsg::class.java)
                if (parsed != null) msg = parsed
            } catch (_: Exception) { }
        }

        binding.lockInfo.text = msg.msg
        // The url comes from the parsed message, or from the default message if parsing failed.
        binding.btnOpenUrl.setOnClickListener { _ ->
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(msg.url)))
        }

    }

    public override fun onResume() {
        super.onResume()
        refreshUi()
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) refreshUi()
    }

    fun refreshUi() {
        ui.reset()
        ui.setImmersive(true)
    }

}
