package com.lanmelia.streamcast.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.activity.LocalFiles
import com.lanmelia.streamcast.activity.VideoPlayer
import com.lanmelia.streamcast.model.player.Movies
import fragments.LocalVideoFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
}
