/*
 * Exercises MainActivity end to end under Robolectric. LocalFiles lays out files, returns them by
 * name and can withhold the storage permission. The activity is built and set up, and start waits
 * on its scanMedia job before a test reads any list. Tabs are switched through the bottom
 * navigation, toolbar actions through performIdentifierAction, and row actions through the "more"
 * list dialog. The main looper is idled after each step so fragment transactions and dialog
 * callbacks complete. Playback is checked by decoding the Movies JSON extra of the started
 * VideoPlayer intent with Gson.
 */
package com.lanmelia.streamcast.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.activity.LocalFiles
import com.lanmelia.streamcast.activity.VideoPlayer
import com.lanmelia.streamcast.model.player.Movies
import fragments.LocalFileFragment
import fragments.LocalVideoFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(intent: Intent): MainActivity {
        val act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Waits for the media scan so the lists are filled before any assertion.
        LocalFiles.awaitScan(act.scanMedia)
        return act
    }

    @Test
    fun streamUrlExtraLoadsInTheStreamingTab() {
        val c = LocalFiles.create().getValue("c.mp4")
        val url = "file://" + c.path
        val act = start(Intent().putExtra("streamURL", url))
        // A streamURL extra makes the stream URL fragment current and fills its input.
        assertEquals("FRAGMENT_STREAM_URL", act.getCurrentFragment()!!.tag)
        assertEquals(url, act.getCurrentFragment()!!.requireView().findViewById<EditText>(R.id.inputUrl).text.toString())
    }

    @Test
    fun choosingAVideoPlaysIt() {
        val c = LocalFiles.create().getValue("c.mp4")
        val act = start(Intent())
        act.binding.btnNavigation.selectedItemId = R.id.navLocalVideo
        // Selecting the item only queues the fragment transaction, and idling commits it.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = act.getCurrentFragment() as LocalVideoFragment
        // The default order is by latest date, so c.mp4 comes first.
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
        // Built without start(), because the URL waits behind the permission dialog instead of
        // loading at once.
        val act = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("streamURL", url)).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(url, dialog.findViewById<TextView>(R.id.msgPath)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(act).lastRequestedPermission
        assertEquals(212, request.requestCode)
        // The input stays empty while the URL waits for the permission result.
        assertEquals("", inputUrl(act))
        // LocalFiles is laid out again with the default grant before the result is delivered.
        LocalFiles.create()
        // An IntArray of zeros means PERMISSION_GRANTED for every requested permission.
        act.onRequestPermissionsResult(212, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        LocalFiles.awaitScan(act.scanMedia)
        assertEquals(url, inputUrl(act))
        // Once the URL is applied, the pending value is cleared so it is not loaded twice.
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
        // Both a.mp4 and b.mkv disappear, so hiding works on a.mp4's whole folder.
        assertEquals(listOf("c.mp4"), fragment.dataSource!!.items.map { it.title })
        // Exactly one hidden folder is stored.
        assertEquals(1, act.localFileHiddenDB.count())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tab(act: MainActivity, id: Int): LocalFileFragment {
        act.binding.btnNavigation.selectedItemId = id
        idle()
        return act.getCurrentFragment() as LocalFileFragment
    }

    private fun titles(fragment: LocalFileFragment) = fragment.dataSource!!.items.map { it.title }

    private fun header(fragment: LocalFileFragment) =
        fragment.requireView().findViewById<TextView>(R.id.tvSortOrder).text.toString()

    private fun menu(act: MainActivity, id: Int) {
        act.binding.toolbar.menu.performIdentifierAction(id, 0)
        idle()
    }

    /** Picks the row's action from its "more" list; the dialog it opens is the latest one. */
    private fun rowAction(fragment: LocalFileFragment, title: String, action: Int): AlertDialog {
        LocalFiles.row(fragment.requireView().findViewById(R.id.recyclerView), title)
            .findViewById<View>(R.id.btnMore).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, action, action.toLong())
        idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun positive(dialog: AlertDialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun localTabsHeaderShowsTheSortOrder() {
        LocalFiles.create()
        val act = start(Intent())
        val videos = tab(act, R.id.navLocalVideo)
        // The header reflects the tab's current sort order.
        assertEquals("Sort by : Latest Date", header(videos))
        menu(act, R.id.sort_name_az)
        assertEquals("Sort by : Name A-Z", header(videos))
        assertEquals(listOf("a.mp4", "b.mkv", "c.mp4"), titles(videos))
        val subtitles = tab(act, R.id.navLocalSubtitle)
        // Sorting the video tab left the subtitle tab's order unchanged, so each tab keeps its own
        // order.
        assertEquals("Sort by : Latest Date", header(subtitles))
        menu(act, R.id.sort_name_az)
        assertEquals("Sort by : Name A-Z", header(subtitles))
        assertEquals(listOf("a.srt", "b.vtt"), titles(subtitles))
    }

    @Test
    fun hidingAFolderKeepsAFolderWithTheSamePrefix() {
        LocalFiles.create()
        // A folder whose name extends the hidden folder's name must stay listed.
        File(LocalFiles.root, "Movies2/keep.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1024)) }
        val act = start(Intent())
        val videos = tab(act, R.id.navLocalVideo)
        positive(rowAction(videos, "a.mp4", 2))
        // keep.mp4 is listed first under latest-date order.
        assertEquals(listOf("keep.mp4", "c.mp4"), titles(videos))
        menu(act, R.id.refresh)
        LocalFiles.awaitScan(act.scanMedia)
        // The hidden-folder rule must survive a full rescan.
        assertEquals(listOf("keep.mp4", "c.mp4"), titles(videos))
    }

    @Test
    fun videoTabAllowAsksForTheCheckedPermissions() {
        LocalFiles.create(grant = false)
        val act = start(Intent())
        val videos = tab(act, R.id.navLocalVideo)
        val access = videos.requireView().findViewById<View>(R.id.layoutAccess)
        // Without the permission, the tab shows the access prompt instead of the list.
        assertEquals(View.VISIBLE, access.visibility)
        videos.requireView().findViewById<View>(R.id.btnAllow).performClick()
        val request = shadowOf(act).lastRequestedPermission
        assertEquals(212, request.requestCode)
        // The shadow application is granted the permissions before the result is delivered, so the
        // rescan can read the files.
        shadowOf(act.application).grantPermissions(*request.requestedPermissions)
        act.onRequestPermissionsResult(212, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        LocalFiles.awaitScan(act.scanMedia)
        idle()
        assertEquals(View.GONE, access.visibility)
        assertEquals(listOf("c.mp4", "b.mkv", "a.mp4"), titles(videos))
        val menu = act.binding.toolbar.menu
        // These toolbar items show only once the permission is held.
        assertTrue(listOf(R.id.search, R.id.sortOrder, R.id.refresh).all { menu.findItem(it).isVisible })
    }

    @Test
    fun renameFromTheRowKeepsTheFileListedUnderItsNewName() {
        val c = LocalFiles.create().getValue("c.mp4")
        val act = start(Intent())
        val videos = tab(act, R.id.navLocalVideo)
        var dialog = rowAction(videos, "c.mp4", 3)
        // The rename dialog's custom view holds an EditText as its first child, prefilled with the
        // current name.
        var input = dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText
        assertEquals("c.mp4", input.text.toString())
        input.setText("")
        positive(dialog)
        // An empty name keeps the dialog open and leaves the file untouched.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertTrue(c.exists())
        dialog = rowAction(videos, "c.mp4", 3)
        input = dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText
        input.setText("c2.mp4")
        positive(dialog)
        // The second positive confirms a follow-up dialog that the rename opens.
        positive(ShadowDialog.getLatestDialog() as AlertDialog)
        val c2 = File(c.parentFile, "c2.mp4")
        assertTrue(c2.exists())
        assertFalse(c.exists())
        // The renamed file keeps its place in the list.
        assertEquals(listOf("c2.mp4", "b.mkv", "a.mp4"), titles(videos))
        LocalFiles.row(videos.requireView().findViewById(R.id.recyclerView), "c2.mp4").performClick()
        val started = shadowOf(act).nextStartedActivity
        assertEquals(VideoPlayer::class.java.name, started.component!!.className)
        // The row opens the file under its new path, so the item's path was updated along with its
        // title.
        assertEquals(Uri.fromFile(c2).toString(), Gson().fromJson(started.getStringExtra("movies"), Movies::class.java).url)
    }
}
