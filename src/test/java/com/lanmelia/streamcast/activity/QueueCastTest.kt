package com.lanmelia.streamcast.activity

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.model.mediastore.LastCast
import com.lanmelia.streamcast.model.player.Movies
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testutil.CastStandIn
import testutil.FakeMediaStore
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QueueCastTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * The mocked cast client for the current session. Tests reassign it after each new connect so
     * that verifications target the latest session.
     */
    private lateinit var client: RemoteMediaClient
    private val servers = mutableListOf<ServiceController<out Service>>()
    /**
     * Display name of each media store id this test added, used to compare rows and titles.
     */
    private val names = mutableMapOf<Int, String>()

    @Before
    fun setUp() {
        // Pins the host property to loopback, which the queue URLs are later matched against.
        System.setProperty("streamcast.host", "127.0.0.1")
        FakeMediaStore.install()
        client = CastStandIn.connect(app)
    }

    @After
    fun stopServers() = servers.forEach { it.get().onStartCommand(Intent("STOP_SERVER"), 0, 2) }

    private fun add(collection: Uri, name: String, mime: String) =
        FakeMediaStore.add(app, collection, name, mime).also { names[it] = name }

    /**
     * Runs up to 200 rounds, each advancing 50 ms of looper time and sleeping 20 ms of real time.
     * It returns quietly when time runs out, so the caller's assertion reports the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
    }

    /**
     * Returns the first argument of the latest queueLoad call on the client mock, which is the
     * array of queue items, or null when no queueLoad was made.
     */
    private fun queueSent(): Array<*>? = mockingDetails(client).invocations
        .lastOrNull { it.method.name == "queueLoad" }?.arguments?.get(0) as Array<*>?

    /** Runs the server start the player asked for, then waits for the queue it sends. */
    @Suppress("UNCHECKED_CAST")
    private fun startServerAndGetQueue(): List<MediaQueueItem> {
        // Robolectric records a started service without running it, so the test builds the
        // recorded service itself and delivers the start command.
        val start = shadowOf(app).nextStartedService
        val cls = Class.forName(start.component!!.className) as Class<Service>
        // Uses startId 1. The controller is kept so that stopServers can stop it.
        servers.add(Robolectric.buildService(cls, start).create().startCommand(0, 1))
        idleUntil { queueSent() != null }
        // one queue, sent once the server's URL is known
        assertEquals(1, mockingDetails(client).invocations.count { it.method.name == "queueLoad" })
        return queueSent()!!.map { it as MediaQueueItem }
    }

    /**
     * Opens a player directly, with the media store ids in the "list" extra, as the main page
     * sends them.
     */
    private fun <T : Activity> open(cls: Class<T>, ids: List<Int>) =
        Robolectric.buildActivity(cls, Intent(app, cls).putIntegerArrayListExtra("list", ArrayList(ids))).setup().get()

    @Test
    fun eachTabCastsThePickedItemsThroughTheLocalServer() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES)
        val videos = (1..3).map { add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v$it.mp4", "video/mp4") }
        val photos = (1..2).map { add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "p$it.jpg", "image/jpeg") }
        val music = (1..2).map { add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "m$it.mp3", "audio/mpeg") }
        val page = Robolectric.buildActivity(MainPage::class.java).setup().get()
        class Tab(val id: Int, val ids: List<Int>, val ext: String, val mime: String)
        for (t in listOf(Tab(R.id.videos, videos, "mp4", "video/mp4"), Tab(R.id.photos, photos, "jpg", "image/jpg"),
                Tab(R.id.music, music, "mp3", "audio/mp3"))) {
            val (ids, ext, mime) = Triple(t.ids, t.ext, t.mime)
            // Selects the tab, then one idleUntil pass (about 50 ms of looper time) lets its list
            // fill before the rows are read.
            page.binding.btnNavigation.selectedItemId = t.id
            idleUntil { true }
            val rows = page.findViewById<RecyclerView>(R.id.mediaList)
            // Rows appear in the order the items were added, each showing its display name.
            assertEquals(ids.map { names[it] }, (0 until rows.childCount).map { (rows.getChildAt(it) as android.widget.TextView).text })
            rows.getChildAt(0).performClick()
            rows.getChildAt(1).performClick()
            page.findViewById<View>(R.id.btnCastSelected).performClick()
            val picked = shadowOf(page).nextStartedActivity
            // Clicking the first two rows selects them, and the cast button starts the player with
            // exactly those ids.
            assertEquals(ids.take(2), picked.getIntegerArrayListExtra("list"))

            // A fresh client per tab keeps the single-queueLoad count in startServerAndGetQueue
            // true for each tab.
            client = CastStandIn.connect(app)
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(picked.component!!.className) as Class<Activity>, picked).setup()
            val items = startServerAndGetQueue()
            assertEquals(2, items.size)
            items.forEachIndexed { i, item ->
                val media = item.media!!
                // Each URL is the loopback host, the server's port and the media id with the tab's
                // extension, for example /12.mp4 for id 12. The expected MIME type is the one
                // fixed per tab, not the type the store was given.
                assertTrue(media.contentId, media.contentId.matches(Regex("http://127\\.0\\.0\\.1:\\d+/${ids[i]}\\.$ext")))
                assertEquals(mime, media.contentType)
                assertEquals(names[ids[i]], media.metadata!!.getString(MediaMetadata.KEY_TITLE))
                // position in the metadata is the item's index in the queue. The thumbnail URL is
                // the same path ending in .jpg.
                assertEquals(i, media.metadata!!.getInt("position"))
                assertEquals(media.contentId.substringBeforeLast('.') + ".jpg", media.metadata!!.images[0].url.toString())
                assertTrue(item.autoplay)
                // The local server must answer 200 for each queued URL.
                assertEquals(200, (URL(media.contentId).openConnection() as HttpURLConnection).responseCode)
            }
        }
    }

    @Test
    fun playingRowIsHighlightedAndNextStopsAtTheLastItem() {
        val ids = (1..2).map { add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "p$it.jpg", "image/jpeg") }
        val viewer = open(PhotosCastViewer::class.java, ids)
        startServerAndGetQueue()
        // Captures the callback the viewer registered so the test can deliver a queue status
        // update.
        val callback = ArgumentCaptor.forClass(RemoteMediaClient.Callback::class.java)
        verify(client).registerCallback(callback.capture())
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO).apply { putInt("position", 1) }
        // The current item's metadata says position 1, the second and last of the two photos.
        `when`(client.currentItem).thenReturn(MediaQueueItem.Builder(MediaInfo.Builder("x").setMetadata(metadata).build()).build())
        `when`(client.mediaStatus).thenReturn(mock(MediaStatus::class.java))
        callback.value.onQueueStatusUpdated()
        idleUntil { true }
        val rows = viewer.findViewById<RecyclerView>(R.id.recyclerView)
        assertFalse(rows.findViewHolderForAdapterPosition(0)!!.itemView.isSelected)
        // Only the row at the reported position is marked selected.
        assertTrue(rows.findViewHolderForAdapterPosition(1)!!.itemView.isSelected)
        viewer.findViewById<View>(R.id.btnNext).performClick()
        // Next does nothing at the last item, while Prev still moves back.
        verify(client, never()).queueNext(any())
        viewer.findViewById<View>(R.id.btnPrev).performClick()
        verify(client).queuePrev(any())
    }

    @Test
    fun repeatOneFromThePopupMenu() {
        val player = open(VideosCastPlayer::class.java, listOf(add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v.mp4", "video/mp4")))
        startServerAndGetQueue()
        // Opens the settings popup. Its list sits somewhere inside the popup's content, so listIn
        // searches the view tree depth-first for the first ListView.
        player.findViewById<View>(R.id.setting).performClick()
        fun listIn(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
        val menu = listIn(shadowOf(app).latestPopupWindow.contentView)!!
        menu.performItemClick(null, 1, 0) // Repeat all, Repeat one, Repeat off
        // Picking Repeat one sends REPEAT_MODE_REPEAT_SINGLE with no custom data and switches the
        // icon to the repeat-one drawable.
        verify(client).queueSetRepeatMode(MediaStatus.REPEAT_MODE_REPEAT_SINGLE, null)
        val icon = player.findViewById<android.widget.ImageView>(R.id.repeatModeIcon).drawable
        assertEquals(R.drawable.ic_baseline_repeat_one_24, shadowOf(icon).createdFromResId)
    }

    @Test
    fun resumeCastFromMainPage() {
        val ids = (1..2).map { add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v$it.mp4", "video/mp4") }
        open(VideosCastPlayer::class.java, ids)
        startServerAndGetQueue()
        // Connects a second session named s2. client now points at that session's mock, which must
        // receive no queueLoad.
        client = CastStandIn.connect(app, "s2")
        val page = Robolectric.buildActivity(MainPage::class.java).setup().get()
        // A saved queue goes back to its player with resume_play and the saved ids, which resumes
        // without sending the queue again.
        page.resumeCast()
        val resume = shadowOf(page).nextStartedActivity
        assertEquals(VideosCastPlayer::class.java.name, resume.component!!.className)
        assertTrue(resume.getBooleanExtra("resume_play", false))
        assertEquals(ids, resume.getIntegerArrayListExtra("list"))
        val resumed = Robolectric.buildActivity(VideosCastPlayer::class.java, resume).setup().get()
        assertEquals(2, resumed.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        verify(client, never()).queueLoad(any(), anyInt(), anyInt(), any())
        // A movie cast on another session: the dialog; "clear it" forgets it.
        app.mediaStore.saveLastCast(LastCast().apply { movies = Movies().apply { title = "M"; url = "http://127.0.0.1/m.mp4" } })
        page.resumeCast()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(app.mediaStore.loadLastCast())
        page.resumeCast()
        assertEquals(page.getString(R.string.cannot_resume_cast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun musicClosesWhenTheDeviceFinished() {
        app.mediaStore.saveLastCast(LastCast())
        // The idle reason is stubbed before opening, so the player sees a finished device during
        // setup. It then closes and clears the saved cast.
        `when`(client.idleReason).thenReturn(MediaStatus.IDLE_REASON_FINISHED)
        val player = open(MusicCastPlayer::class.java, listOf(add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "m.mp3", "audio/mpeg")))
        assertTrue(player.isFinishing)
        assertNull(app.mediaStore.loadLastCast())
    }

    @Test
    fun eachPlayerNamesTheDeviceConnectedWhenItOpens() {
        val device = mock(CastDevice::class.java)
        `when`(device.modelName).thenReturn("Chromecast")
        val context = app.castManager!!.castContext!!
        `when`(context.sessionManager.currentCastSession!!.castDevice).thenReturn(device)
        `when`(context.castState).thenReturn(CastState.CONNECTED)
        val id = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v.mp4", "video/mp4")
        for ((cls, name) in listOf(VideosCastPlayer::class.java to "Salon TV", PhotosCastViewer::class.java to "",
                MusicCastPlayer::class.java to "Salon TV")) {
            `when`(device.friendlyName).thenReturn(name)
            val player = open(cls, listOf(id))
            assertEquals(name.ifEmpty { "Cast Chromecast" }, player.findViewById<TextView>(R.id.deviceName).text.toString())
        }
        // Without a cast context, the label falls back to the no_cast string.
        app.castManager!!.castContext = null
        val none = open(VideosCastPlayer::class.java, listOf(id))
        assertEquals(app.getString(R.string.no_cast), none.findViewById<TextView>(R.id.deviceName).text.toString())
    }

    @Test
    fun eachPlayerFollowsTheStatusOfADeviceConnectedAfterItOpened() {
        val id = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v.mp4", "video/mp4")
        for (cls in listOf(VideosCastPlayer::class.java, PhotosCastViewer::class.java, MusicCastPlayer::class.java)) {
            client = CastStandIn.connect(app)
            val context = app.castManager!!.castContext!!
            val session = context.sessionManager.currentCastSession
            // Hides the session while the player opens, so the player can only reach the client
            // through the cast state listener it adds.
            `when`(context.sessionManager.currentCastSession).thenReturn(null)
            open(cls, listOf(id))
            `when`(context.sessionManager.currentCastSession).thenReturn(session)
            val listener = ArgumentCaptor.forClass(CastStateListener::class.java)
            verify(context).addCastStateListener(listener.capture())
            // Firing CONNECTED with the session restored must make the player register its
            // callback on the client.
            listener.value.onCastStateChanged(CastState.CONNECTED)
            verify(client).registerCallback(any())
        }
    }

    @Test
    fun emptyListClosesEachPlayer() {
        for (cls in listOf(VideosCastPlayer::class.java, PhotosCastViewer::class.java, MusicCastPlayer::class.java)) {
            // Each player class must refuse an empty id list the same way, with the toast and by
            // finishing.
            val player = open(cls, emptyList())
            assertEquals("Media is empty", ShadowToast.getTextOfLatestToast())
            assertTrue(player.isFinishing)
        }
    }
}
