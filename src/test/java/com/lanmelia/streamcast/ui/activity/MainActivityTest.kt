package com.lanmelia.streamcast.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.activity.LocalFiles
import com.lanmelia.streamcast.activity.VideoPlayer
import com.lanmelia.streamcast.model.player.Movies
import fragments.LocalVideoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(intent: Intent): MainActivity {
        val act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        LocalFiles.awaitScan(act.scanMedia)
        return act
    }

    @Test
    fun streamUrlExtraLoadsInTheStreamingTab() {
        val c = LocalFiles.create().getValue("c.mp4")
        val url = "file://" + c.path
        val act = start(Intent().putExtra("streamURL", url))
        assertEquals("FRAGMENT_STREAM_URL", act.getCurrentFragment()!!.tag)
        assertEquals(url, act.getCurrentFragment()!!.requireView().findViewById<EditText>(R.id.inputUrl).text.toString())
    }

    @Test
    fun choosingAVideoPlaysIt() {
        val c = LocalFiles.create().getValue("c.mp4")
        val act = start(Intent())
        act.binding.btnNavigation.selectedItemId = R.id.navLocalVideo
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = act.getCurrentFragment() as LocalVideoFragment
        assertEquals(listOf("c.mp4", "b.mkv", "a.mp4"), fragment.dataSource!!.items.map { it.title })
        LocalFiles.row(fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView), "c.mp4").performClick()
        val started = shadowOf(act).nextStartedActivity
        assertEquals(VideoPlayer::class.java.name, started.component!!.className)
        val movies = Gson().fromJson(started.getStringExtra("movies"), Movies::class.java)
        assertEquals(Uri.fromFile(c).toString(), movies.url)
        assertEquals("c.mp4", movies.title)
    }

    private fun inputUrl(act: MainActivity) =
        act.getCurrentFragment()!!.requireView().findViewById<EditText>(R.id.inputUrl).text.toString()

    @Test
    fun contentUriUnderExternalFilesResolvesToTheStorageFile() {
        val c = LocalFiles.create().getValue("c.mp4")
        val act = start(Intent().putExtra("streamURL", "content://com.example.files/external_files/Clips/c.mp4"))
        assertEquals("file://" + c.path, inputUrl(act))
    }

    @Test
    fun fileUrlWithoutPermissionWaitsForTheGrant() {
        val c = LocalFiles.create(grant = false).getValue("c.mp4")
        val url = "file://" + c.path
        val act = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("streamURL", url)).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(url, dialog.findViewById<TextView>(R.id.msgPath)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(act).lastRequestedPermission
        assertEquals(212, request.requestCode)
        assertEquals("", inputUrl(act))
        LocalFiles.create()
        act.onRequestPermissionsResult(212, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        LocalFiles.awaitScan(act.scanMedia)
        assertEquals(url, inputUrl(act))
        assertNull(act.pendingStreamUrl)
    }

    @Test
    fun videoTabHidesAFolderAfterConfirm() {
        LocalFiles.create()
        val act = start(Intent())
        act.binding.btnNavigation.selectedItemId = R.id.navLocalVideo
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = act.getCurrentFragment() as LocalVideoFragment
        LocalFiles.row(fragment.requireView().findViewById(R.id.recyclerView), "a.mp4")
            .findViewById<View>(R.id.btnMore).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("c.mp4"), fragment.dataSource!!.items.map { it.title })
        assertEquals(1, act.localFileHiddenDB.count())
    }
}
