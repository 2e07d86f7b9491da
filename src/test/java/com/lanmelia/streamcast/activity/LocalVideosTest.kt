/*
 * Drives the local video screen over the shared test storage. It covers listing, sorting, search,
 * hiding a file or a folder, and behaviour without storage permission. open waits for the first
 * scan. The helpers answer the screen's dialogs by position, so the item order in those dialogs is
 * part of what is tested.
 */
package com.lanmelia.streamcast.activity

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.model.mediastore.MediaFile
import db.HiddenFileDB
import db.LocalFileDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalVideosTest {

    private fun open(): LocalVideos {
        val act = Robolectric.buildActivity(LocalVideos::class.java).setup().get()
        LocalFiles.awaitScan(act.scanMedia)
        return act
    }

    private fun titles(act: LocalVideos) = act.adapter.items.map { it.title }

    /**
     * Clicks the item at this position in the latest dialog, then idles the main looper so the
     * click's effects have run before the caller asserts.
     */
    private fun pick(index: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Row action 1 hides the file, 2 its folder, each after the confirm dialog's "yes". */
    private fun hide(act: LocalVideos, title: String, action: Int) {
        LocalFiles.row(act.binding.recyclerView, title).findViewById<android.view.View>(R.id.btnMore).performClick()
        pick(action)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsSortsAndSearches() {
        LocalFiles.create()
        val act = open()
        // The default order is newest first: c.mp4, b.mkv, a.mp4.
        assertEquals(listOf("c.mp4", "b.mkv", "a.mp4"), titles(act))
        act.binding.tvSortOrder.performClick()
        pick(1)
        assertEquals(listOf("a.mp4", "b.mkv", "c.mp4"), titles(act))
        assertEquals("Sort by : Name A-Z", act.binding.tvSortOrder.text.toString())
        act.binding.tvSortOrder.performClick()
        // Item 4 gives b.mkv (3 KB), c.mp4 (2 KB), a.mp4 (1 KB), so it orders by size, largest
        // first.
        pick(4)
        assertEquals(listOf("b.mkv", "c.mp4", "a.mp4"), titles(act))
        // Rebuilds the options menu so that searchView is set before it is used.
        act.invalidateOptionsMenu()
        shadowOf(Looper.getMainLooper()).idle()
        val search = act.searchView!!
        search.isIconified = false
        // Among the three titles, only b.mkv contains "b".
        search.setQuery("b", true)
        assertEquals(listOf("b.mkv"), titles(act))
        // Back first collapses the open search, which clears the filter, and the screen stays.
        act.onBackPressed()
        assertTrue(search.isIconified)
        assertFalse(act.isFinishing)
        assertEquals(3, titles(act).size)
        act.onBackPressed()
        assertTrue(act.isFinishing)
    }

    @Test
    fun hiddenFolderStaysOutOfRescan() {
        LocalFiles.create()
        val act = open()
        // Action 2 hides the Movies folder, taking both a.mp4 and b.mkv with it, and the folder is
        // stored as one hidden entry.
        hide(act, "a.mp4", 2)
        assertEquals(listOf("c.mp4"), titles(act))
        act.binding.btnRescan.performClick()
        LocalFiles.awaitScan(act.scanMedia)
        assertEquals(listOf("c.mp4"), titles(act))
        assertEquals(1, act.localFileHidenDB.count())
    }

    @Test
    fun hidingOneFileRemovesOnlyIt() {
        val files = LocalFiles.create()
        val act = open()
        // Action 1 hides only c.mp4. The rescan must not bring it back, and the file stays on
        // disk.
        hide(act, "c.mp4", 1)
        assertEquals(listOf("b.mkv", "a.mp4"), titles(act))
        act.binding.btnRescan.performClick()
        LocalFiles.awaitScan(act.scanMedia)
        assertEquals(listOf("b.mkv", "a.mp4"), titles(act))
        assertTrue(files.getValue("c.mp4").exists())
    }

    @Test
    fun withoutPermissionTablesAreEmptiedAndAGrantScans() {
        LocalFiles.create(grant = false)
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Seeds both tables so the test can see that opening without permission empties them.
        LocalFileDB(app).use { it.save(listOf(MediaFile().apply { path = "/x/old.mp4"; title = "old.mp4" })) }
        HiddenFileDB(app).use { it.add("/x", 1) }
        val act = Robolectric.buildActivity(LocalVideos::class.java).setup().get()
        val subs = Robolectric.buildActivity(LocalSubtitle::class.java).setup().get()
        assertEquals(0, LocalFileDB(app).use { it.count() })
        assertEquals(0, HiddenFileDB(app).use { it.count() })
        assertEquals(0, act.adapter.itemCount)
        assertEquals(0, subs.adapter.itemCount)
        val request = shadowOf(act).lastRequestedPermission
        assertEquals(212, request.requestCode)
        // Grants the permissions and rewrites the files before the result arrives, so the scan
        // triggered by the result finds them.
        LocalFiles.create()
        act.onRequestPermissionsResult(212, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        LocalFiles.awaitScan(act.scanMedia)
        assertEquals(listOf("c.mp4", "b.mkv", "a.mp4"), titles(act))
    }

    @Test
    fun aGrantOnTheOpenScreenLeavesSortAndRescanWorking() {
        LocalFiles.create(grant = false)
        val act = Robolectric.buildActivity(LocalVideos::class.java).setup().get()
        val request = shadowOf(act).lastRequestedPermission
        shadowOf(act.application).grantPermissions(*request.requestedPermissions)
        act.onRequestPermissionsResult(212, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        LocalFiles.awaitScan(act.scanMedia)
        assertEquals(listOf("c.mp4", "b.mkv", "a.mp4"), titles(act))
        act.binding.tvSortOrder.performClick()
        pick(1)
        assertEquals(listOf("a.mp4", "b.mkv", "c.mp4"), titles(act))
        File(LocalFiles.root, "Clips/d.mp4").writeBytes(ByteArray(1024))
        act.binding.btnRescan.performClick()
        LocalFiles.awaitScan(act.scanMedia)
        // d.mp4, added before the rescan, joins in name order, so the A-Z choice survives both the
        // grant and the rescan.
        assertEquals(listOf("a.mp4", "b.mkv", "c.mp4", "d.mp4"), titles(act))
    }
}
