/*
 * Robolectric tests drive the VideoCastPlayer activity against a Cast session built with Mockito,
 * and check what it sends to the RemoteMediaClient and what it writes to the app's stores.
 * connectDevice wires castContext into the app's cast manager, so the activity finds a connected
 * session whose client is rm. start launches the activity with an optional "movies" JSON extra and
 * drains the main looper, and sent captures the single load request. Tests that need the local
 * proxy call runServer, which starts the ServerServices the app asked for and keeps a stop action
 * that tearDown runs after the test. connectDevice has to run before start for the device to be
 * seen while the activity is set up.
 */
package com.lanmelia.streamcast.activity

import testutil.remote
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.OptionsProvider
import android.content.pm.PackageManager
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.core.App
import database.PlayLogDB
import com.lanmelia.streamcast.services.ServerServices
import database.StreamDB
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.mockito.ArgumentMatchers.any
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class VideoCastPlayerTest {
    /**
     * Cast to App so the tests can reach castManager, mediaStore and config.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Set only by runServer; stays null in tests that start no server, and then tearDown does
     * nothing.
     */
    private var stop: (() -> Unit)? = null

    @After
    fun tearDown() { stop?.invoke() }
    /**
     * JUnit builds a fresh test instance per test, so each test gets its own rm and its verify
     * counts never carry over from another test.
     */
    private val rm: RemoteMediaClient = mock(RemoteMediaClient::class.java)
    private val castContext: CastContext = mock(CastContext::class.java)

    /** The Cast device stand-in: a connected session whose client records what is sent. */
    private fun connectDevice() {
        val device = mock(CastDevice::class.java)
        `when`(device.friendlyName).thenReturn("Living Room TV")
        // The session returns rm as its media client, so every load, seek or play the activity
        // issues lands on rm.
        val session = mock(CastSession::class.java)
        `when`(session.remoteMediaClient).thenReturn(rm)
        `when`(session.castDevice).thenReturn(device)
        `when`(session.sessionId).thenReturn("s1")
        val sessions = mock(SessionManager::class.java)
        `when`(sessions.currentCastSession).thenReturn(session)
        `when`(castContext.castState).thenReturn(CastState.CONNECTED)
        `when`(castContext.sessionManager).thenReturn(sessions)
        // Replaces the cast context on the app's own cast manager; the !! fails the test at once
        // if the app has none.
        app.castManager!!.castContext = castContext
    }

    /**
     * A null json leaves the extra out entirely, which is the error case in
     * withoutMoviesShowsErrorAndCloses; setup runs create, start and resume before the looper is
     * drained.
     */
    private fun start(json: String?): VideoCastPlayer {
        val intent = Intent(app, VideoCastPlayer::class.java)
        if (json != null) intent.putExtra("movies", json)
        val activity = Robolectric.buildActivity(VideoCastPlayer::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Runs the work already queued on the main looper, so loads issued from posted callbacks are
     * visible to verify.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * verify(rm).load checks for exactly one call, so no load or a second load both fail the test
     * here.
     */
    private fun sent(): MediaLoadRequestData {
        val captor = ArgumentCaptor.forClass(MediaLoadRequestData::class.java)
        verify(rm).load(captor.capture())
        return captor.value
    }

    /** Runs the server App.startLocalServer() asked for, until its SERVER_STARTED reached the player. */
    private fun runServer(player: VideoCastPlayer): String {
        // Robolectric records the intent passed to startService without running the service, so
        // the test builds ServerServices from that intent and runs its start command itself.
        val service = Robolectric.buildService(ServerServices::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Sends STOP_SERVER to the same service instance, with a later start id, once the test is
        // over.
        stop = { service.withIntent(Intent(app, ServerServices::class.java).setAction("STOP_SERVER")).startCommand(0, 2) }
        // Polls up to 200 times with 25 ms sleeps, about 5 s, because the server reports back to
        // the player through the main looper; it idles once more before returning so work queued
        // after the address arrives also runs.
        repeat(200) { idle(); player.serverAddress?.let { idle(); return it }; Thread.sleep(25) }
        throw AssertionError("no SERVER_STARTED")
    }

    /**
     * These tests only compare this URL or hand it to rm; none of them requests it.
     */
    private val plain = """{"url":"http://127.0.0.1:9/v.mp4","title":"V","uid":"v1","mimeType":"video/mp4"}"""

    @Test
    fun castsPlainUrlAndShowsDeviceName() {
        // The URL has no headers, so it is expected to be cast as given, with autoplay on and a
        // start time of 0.
        connectDevice()
        val activity = start(plain)
        val request = sent()
        val info = request.mediaInfo!!
        assertEquals("http://127.0.0.1:9/v.mp4", info.contentId)
        assertEquals("video/mp4", info.contentType)
        assertEquals("V", info.metadata!!.getString(MediaMetadata.KEY_TITLE))
        // Only the start of the image URL is checked; the rest of it is left free.
        assertTrue(info.metadata!!.images[0].url.toString().startsWith("https://icons.example/CastIcon.php"))
        assertEquals(true, request.autoplay)
        assertEquals(0L, request.currentTime)

        // the device connected before the screen opened is named at once; a later change still shows
        assertEquals("Living Room TV", activity.binding.castDevices.text.toString())
        // Captures the listener the activity registered, so a disconnect can be delivered without
        // a real Cast framework.
        val listener = ArgumentCaptor.forClass(CastStateListener::class.java)
        verify(castContext).addCastStateListener(listener.capture())
        listener.value.onCastStateChanged(CastState.NOT_CONNECTED)
        assertEquals(app.getString(R.string.no_cast), activity.binding.castDevices.text.toString())
        // the last cast is kept for resume
        assertEquals("http://127.0.0.1:9/v.mp4", app.mediaStore.loadLastCast()!!.movies.url)
    }

    @Test
    fun headersGoThroughTheLocalServerProxy() {
        connectDevice()
        val seen = CopyOnWriteArrayList<String>()
        val source = remote("remote-video-bytes", seen) + "/v.mp4"
        val player = start("""{"url":"$source","title":"V","uid":"v1","headers":{"X-Token":"t1"}}""")
        val base = runServer(player)
        val row = StreamDB(app).findByPath(source)!!
        // The headers are kept in the row as JSON text, exactly as passed in the extra.
        assertEquals("""{"X-Token":"t1"}""", row.headers)
        val url = sent().mediaInfo!!.contentId
        assertEquals("$base/${row.uid}.mp4", url)
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
            assertEquals("remote-video-bytes", it.body!!.string())
        }
        // seen is printed in the failure message; the check passes only if the stored header was
        // forwarded when the proxy fetched the source.
        assertTrue(seen.toString(), seen.contains("X-Token: t1"))
    }

    @Test
    fun subtitleUrlBecomesOneTextTrackOnTheServer() {
        // The subtitle URL gets its own StreamDB row and is cast as one text track at
        // base/uid.vtt, named after its language.
        connectDevice()
        val player = start("""{"url":"http://127.0.0.1:9/v.mp4","uid":"v2","listSubtitleURL":[{"url":"http://127.0.0.1:9/s.srt","language":"en"}]}""")
        val base = runServer(player)
        val tracks = sent().mediaInfo!!.mediaTracks!!
        assertEquals(1, tracks.size)
        assertEquals(MediaTrack.TYPE_TEXT, tracks[0].type)
        assertEquals("$base/${StreamDB(app).findByPath("http://127.0.0.1:9/s.srt")!!.uid}.vtt", tracks[0].contentId)
        assertEquals("en", tracks[0].name)
    }

    /** MediaStore stand-in holding one subtitle file, _ID 77. */
    class FakeMedia : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns the same row, whatever the uri or selection; the values line up with
         * the requested columns by position only, so the row follows the projection order the
         * activity asks for.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { addRow(arrayOf<Any>(77, "/sdcard/Subs/a.srt", "a.srt", "application/x-subrip", 10L)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun localSubtitleFromTheCardIsCastThroughTheServer() {
        // "media" is the MediaStore authority, so the activity's MediaStore queries reach
        // FakeMedia.
        Robolectric.buildContentProvider(FakeMedia::class.java).create("media")
        // Granted up front so the local subtitle picker can query media without a permission
        // request.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO",
            "android.permission.READ_MEDIA_IMAGES")
        connectDevice()
        val player = start(plain)
        player.binding.iconSubLocal.performClick()
        // The list fills asynchronously; waits up to about 2 s for the first row before clicking
        // it.
        repeat(100) { if (player.binding.listSubtitle.childCount == 0) { Thread.sleep(20); idle() } }
        player.binding.listSubtitle.getChildAt(0).performClick()
        val base = runServer(player)
        val captor = ArgumentCaptor.forClass(MediaLoadRequestData::class.java)
        // Two loads are expected: the first for the video, the second after a subtitle was picked.
        // The second track URL uses the MediaStore _ID 77 rather than a StreamDB uid.
        verify(rm, times(2)).load(captor.capture())
        assertEquals("$base/77.vtt", captor.allValues[1].mediaInfo!!.mediaTracks!![0].contentId)
    }

    @Test
    fun aDeviceConnectedAfterOpeningSendsStatusAndItsMediaStoreSubtitleIsLogged() {
        Robolectric.buildContentProvider(FakeMedia::class.java).create("media")
        connectDevice()
        val sessions = castContext.sessionManager
        val session = sessions.currentCastSession
        // With no session and NOT_CONNECTED at first, the activity opens without a device.
        `when`(sessions.currentCastSession).thenReturn(null)
        `when`(castContext.castState).thenReturn(CastState.NOT_CONNECTED)
        start(plain)
        // Re-stubbed before the listener fires, so the activity finds the session when it reacts
        // to CONNECTED.
        `when`(sessions.currentCastSession).thenReturn(session)
        `when`(castContext.castState).thenReturn(CastState.CONNECTED)
        val listener = ArgumentCaptor.forClass(CastStateListener::class.java)
        verify(castContext).addCastStateListener(listener.capture())
        listener.value.onCastStateChanged(CastState.CONNECTED)
        idle()
        // Exactly one load, issued only after the connection.
        sent()
        val callback = ArgumentCaptor.forClass(RemoteMediaClient.Callback::class.java)
        // The registered callback is captured so the test can push a status update by hand.
        verify(rm).registerCallback(callback.capture())
        // the receiver shows the MediaStore subtitle _ID 77, which is no stream row
        val track = MediaTrack.Builder(1, MediaTrack.TYPE_TEXT).setContentId("http://127.0.0.1:9/77.vtt").build()
        val status = mock(MediaStatus::class.java)
        `when`(status.mediaInfo).thenReturn(MediaInfo.Builder("http://127.0.0.1:9/v.mp4").setMediaTracks(listOf(track)).build())
        // Active id 1 matches the track built above, so that track counts as the one shown.
        `when`(status.activeTrackIds).thenReturn(longArrayOf(1))
        `when`(rm.mediaStatus).thenReturn(status)
        callback.value.onStatusUpdated()
        // Polls up to about 2 s until the play log entry for v1 has a subtitle.
        repeat(100) { if (PlayLogDB(app).findByUid("v1")?.subtitle.isNullOrEmpty()) { Thread.sleep(20); idle() } }
        assertEquals("/sdcard/Subs/a.srt", PlayLogDB(app).findByUid("v1")?.subtitle)
    }

    @Test
    fun seekGestureSeeksOnRelease() {
        // rm reports playing at 10 s of 100 s; a drag from x 10 to x 110 at a fixed y must seek
        // forward on ACTION_UP, not during the moves.
        connectDevice()
        `when`(rm.isPlaying).thenReturn(true)
        `when`(rm.streamDuration).thenReturn(100_000L)
        `when`(rm.approximateStreamPosition).thenReturn(10_000L)
        val area = start(plain).binding.layoutGesture
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 110f, MotionEvent.ACTION_UP to 110f)
            .forEach { (action, x) -> area.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 50f, 0)) }
        val seek = ArgumentCaptor.forClass(MediaSeekOptions::class.java)
        verify(rm).seek(seek.capture())
        // Only the direction is checked, since the seek distance depends on the view's width.
        assertTrue(seek.value.position.toString(), seek.value.position > 10_000L)
        verify(rm).play()
    }

    @Test
    fun resumesFromPlayLogAndSavesPositionOnLeaving() {
        // Written before start, so the first load resumes at 5000 ms instead of 0.
        PlayLogDB(app).updateLastPosition(5000L, "v1")
        connectDevice()
        val activity = start(plain)
        assertEquals(5000L, sent().currentTime)

        // On leaving, the activity saves the position reported by rm, here 8000 ms, under uid v1.
        `when`(rm.approximateStreamPosition).thenReturn(8000L)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(8000L, PlayLogDB(app).findByUid("v1")!!.lastPosition)
    }

    @Test
    fun skipsMediaTheReceiverAlreadyPlaysAndSwitchesReceiverForDrm() {
        connectDevice()
        // The receiver's current item has the same URL as plain, so starting plain must send no
        // load.
        val playing = MediaQueueItem.Builder(MediaInfo.Builder("http://127.0.0.1:9/v.mp4").build()).build()
        `when`(rm.currentItem).thenReturn(playing)
        start(plain)
        verify(rm, never()).load(any(MediaLoadRequestData::class.java))

        `when`(rm.currentItem).thenReturn(null)
        // The "lisenceUrl" key is spelled as the activity reads it; DASH with a license URL makes
        // the activity switch to config.castExoAppId and pass the license URL in customData.
        start("""{"url":"http://127.0.0.1:9/d.mpd","mimeType":"application/dash+xml","lisenceUrl":"http://127.0.0.1:9/lic"}""")
        verify(castContext).setReceiverApplicationId(app.config.castExoAppId)
        // sent() sees exactly one load, proving that only the second start loaded anything.
        val custom = sent().mediaInfo!!.customData!!
        assertEquals("http://127.0.0.1:9/lic", custom.getJSONObject("exoPlayerConfig").getString("licenseUrl"))
    }

    @Test
    fun withoutDeviceShowsNoCast() {
        // No connectDevice here: the activity must stay open and show no_cast rather than finish.
        val activity = start(plain)
        assertFalse(activity.isFinishing)
        assertEquals(app.getString(R.string.no_cast), activity.binding.castDevices.text.toString())
    }

    @Test
    fun manifestRegistersTheOptionsProvider() {
        // Reads the provider class name from the manifest meta-data and creates it by reflection,
        // the way CastContext finds it.
        val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        val name = meta.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY)!!
        val options = (Class.forName(name).newInstance() as OptionsProvider).getCastOptions(app)
        // The options leave the receiver ID empty; the DRM test shows the activity setting it
        // through setReceiverApplicationId.
        assertTrue(options.receiverApplicationId.isNullOrEmpty())
        assertNotNull(options.castMediaOptions!!.notificationOptions)
    }

    @Test
    fun withoutMoviesShowsErrorAndCloses() {
        // With no extra, the activity must show the movie_player_error toast with "movies data
        // null" and finish.
        val activity = start(null)
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.movie_player_error, "movies data null"), ShadowToast.getTextOfLatestToast())
    }
}
