package com.lanmelia.streamcast.activity

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.core.App
import database.PlayLogDB
import database.StreamDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.mockito.ArgumentMatchers.any
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoCastPlayerTest {
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private val rm: RemoteMediaClient = mock(RemoteMediaClient::class.java)
    private val castContext: CastContext = mock(CastContext::class.java)

    /** The Cast device stand-in: a connected session whose client records what is sent. */
    private fun connectDevice() {
        val device = mock(CastDevice::class.java)
        `when`(device.friendlyName).thenReturn("Living Room TV")
        val session = mock(CastSession::class.java)
        `when`(session.remoteMediaClient).thenReturn(rm)
        `when`(session.castDevice).thenReturn(device)
        `when`(session.sessionId).thenReturn("s1")
        val sessions = mock(SessionManager::class.java)
        `when`(sessions.currentCastSession).thenReturn(session)
        `when`(castContext.castState).thenReturn(CastState.CONNECTED)
        `when`(castContext.sessionManager).thenReturn(sessions)
        app.castManager!!.castContext = castContext
    }

    private fun start(json: String?): VideoCastPlayer {
        val intent = Intent(app, VideoCastPlayer::class.java)
        if (json != null) intent.putExtra("movies", json)
        val activity = Robolectric.buildActivity(VideoCastPlayer::class.java, intent).setup().get()
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun sent(): MediaLoadRequestData {
        val captor = ArgumentCaptor.forClass(MediaLoadRequestData::class.java)
        verify(rm).load(captor.capture())
        return captor.value
    }

    private val plain = """{"url":"http://127.0.0.1:9/v.mp4","title":"V","uid":"v1","mimeType":"video/mp4"}"""

    @Test
    fun castsPlainUrlAndShowsDeviceName() {
        connectDevice()
        val activity = start(plain)
        val request = sent()
        val info = request.mediaInfo!!
        assertEquals("http://127.0.0.1:9/v.mp4", info.contentId)
        assertEquals("video/mp4", info.contentType)
        assertEquals("V", info.metadata!!.getString(MediaMetadata.KEY_TITLE))
        assertTrue(info.metadata!!.images[0].url.toString().startsWith("https://icons.example/CastIcon.php"))
        assertEquals(true, request.autoplay)
        assertEquals(0L, request.currentTime)

        val listener = ArgumentCaptor.forClass(CastStateListener::class.java)
        verify(castContext).addCastStateListener(listener.capture())
        listener.value.onCastStateChanged(CastState.CONNECTED)
        assertEquals("Living Room TV", activity.binding.castDevices.text.toString())
        // the last cast is kept for resume
        assertEquals("http://127.0.0.1:9/v.mp4", app.mediaStore.loadLastCast()!!.movies.url)
    }

    @Test
    fun resumesFromPlayLogAndSavesPositionOnLeaving() {
        PlayLogDB(app).savePosition(5000L, "v1")
        connectDevice()
        val activity = start(plain)
        assertEquals(5000L, sent().currentTime)

        `when`(rm.approximateStreamPosition).thenReturn(8000L)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(8000L, PlayLogDB(app).find("v1")!!.lastPosition)
    }

    @Test
    fun skipsMediaTheReceiverAlreadyPlaysAndSwitchesReceiverForDrm() {
        connectDevice()
        val playing = MediaQueueItem.Builder(MediaInfo.Builder("http://127.0.0.1:9/v.mp4").build()).build()
        `when`(rm.currentItem).thenReturn(playing)
        start(plain)
        verify(rm, never()).load(any(MediaLoadRequestData::class.java))

        `when`(rm.currentItem).thenReturn(null)
        start("""{"url":"http://127.0.0.1:9/d.mpd","mimeType":"application/dash+xml","lisenceUrl":"http://127.0.0.1:9/lic"}""")
        verify(castContext).setReceiverApplicationId(app.config.castExoAppId)
        val custom = sent().mediaInfo!!.customData!!
        assertEquals("http://127.0.0.1:9/lic", custom.getJSONObject("exoPlayerConfig").getString("licenseUrl"))
    }

    @Test
    fun withoutDeviceShowsNoCast() {
        val activity = start(plain)
        assertFalse(activity.isFinishing)
        assertEquals(app.getString(R.string.no_cast), activity.binding.castDevices.text.toString())
    }

    @Test
    fun withoutMoviesShowsErrorAndCloses() {
        val activity = start(null)
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.movie_player_error, "movies data null"), ShadowToast.getTextOfLatestToast())
    }
}
