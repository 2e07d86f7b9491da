/*
 * Checks that the subtitle screen lists only subtitle files from the shared test storage and sorts
 * them. Also checks that sorting and rescanning keep working when permission is granted after the
 * screen opened.
 */
package com.lanmelia.streamcast.activity

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalSubtitleTest {

    @Test
    fun listsSubtitleFilesOnly() {
        LocalFiles.create()
        val act = Robolectric.buildActivity(LocalSubtitle::class.java).setup().get()
        LocalFiles.awaitScan(act.scanMedia)
        assertEquals(setOf("a.srt", "b.vtt"), act.adapter.items.map { it.title }.toSet())
        // Name Z-A
        act.sortIndex = 2
        // refreshList is called after changing sortIndex so that the adapter's order reflects the
        // new choice.
        LocalSubtitle.refreshList(act)
        assertEquals(listOf("b.vtt", "a.srt"), act.adapter.items.map { it.title })
    }

    @Test
    fun aGrantOnTheOpenScreenLeavesSortAndRescanWorking() {
        // Starts without permission, so the screen asks for it when it opens.
        LocalFiles.create(grant = false)
        val act = Robolectric.buildActivity(LocalSubtitle::class.java).setup().get()
        val request = shadowOf(act).lastRequestedPermission
        shadowOf(act.application).grantPermissions(*request.requestedPermissions)
        // An IntArray of zeros reports every permission as PERMISSION_GRANTED.
        act.onRequestPermissionsResult(212, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        LocalFiles.awaitScan(act.scanMedia)
        // Before any sort choice, the newer b.vtt comes first.
        assertEquals(listOf("b.vtt", "a.srt"), act.adapter.items.map { it.title })
        act.binding.tvSortOrder.performClick()
        // Name A-Z
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a.srt", "b.vtt"), act.adapter.items.map { it.title })
        // A file added after the first scan must appear after the rescan, still placed by the A-Z
        // order chosen before it.
        File(LocalFiles.root, "Subs/c.srt").writeBytes(ByteArray(1024))
        act.binding.btnRescan.performClick()
        LocalFiles.awaitScan(act.scanMedia)
        assertEquals(listOf("a.srt", "b.vtt", "c.srt"), act.adapter.items.map { it.title })
    }
}
