/*
 * Sets up the scanned storage for the local media tests and drives the screens until their scan or
 * layout is done. create writes files of fixed sizes with ordered timestamps, optionally grants
 * the read permissions, and returns the files keyed by name.
 */
package com.lanmelia.streamcast.activity

import android.Manifest
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanmelia.streamcast.R
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import scan.MediaScanner
import java.io.File

/** Test data: Movies/a.mp4 (1 KB, oldest), Movies/b.mkv (3 KB), Clips/c.mp4 (2 KB, newest), Subs/a.srt, Subs/b.vtt. */
object LocalFiles {
    val root: File get() = Environment.getExternalStorageDirectory()

    fun create(grant: Boolean = true): Map<String, File> {
        val now = System.currentTimeMillis()
        val files = listOf("Movies/a.mp4" to 1, "Movies/b.mkv" to 3, "Clips/c.mp4" to 2, "Subs/a.srt" to 1, "Subs/b.vtt" to 1)
            .mapIndexed { i, (path, kb) ->
                File(root, path).apply {
                    parentFile!!.mkdirs()
                    writeBytes(ByteArray(kb * 1024))
                    // Index i sets the time 10 - i minutes back. So a.mp4 is 10 minutes old, b.mkv
                    // 9, c.mp4 8, then the subtitles 7 and 6.
                    setLastModified(now - (10 - i) * 60_000L)
                }
            }
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES
        )
        return files.associateBy { it.name }
    }

    /** Runs the main looper until the scanner's job has delivered its result. */
    fun awaitScan(scanner: MediaScanner) {
        // Runs at most 500 rounds with a 10 ms sleep each, about five seconds, before failing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (scanner.job == null) return
            Thread.sleep(10)
        }
        fail("scan did not finish")
    }

    /** The list's row showing this title, after a layout pass. */
    fun row(list: RecyclerView, title: String): View {
        // A RecyclerView has no child rows until it is measured and laid out. first throws if no
        // laid-out row has this title.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvTitle).text == title }
    }
}
