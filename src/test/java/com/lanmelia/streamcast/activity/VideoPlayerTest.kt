/*
 * Robolectric tests run VideoPlayer with a real ExoPlayer on a short MP4 from the test resources,
 * copied into the app's external files dir together with a one-cue SRT. start launches the
 * activity with a "movies" JSON extra. waitFor alternates 20 ms steps of the main looper with real
 * sleeps, so both the activity's delayed work and ExoPlayer's own playback thread move forward,
 * and it fails after 15 s. The tests cover track and media info, request headers, resume, the
 * subtitle picker, the menu card, rotation, brightness and volume gestures, release, noisy audio
 * and bad input. PlayLogDB and app.settings() outlive an activity, which is how one start hands
 * position, subtitle, brightness and volume to the next.
 */
package com.lanmelia.streamcast.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.graphics.ColorUtils
import com.google.android.material.navigation.NavigationBarView
import org.robolectric.RuntimeEnvironment
import com.google.android.exoplayer2.C
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.core.App
import database.PlayLogDB
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Created when each test instance is built; the subtitle picker's storage tab lists the .srt
     * files written here.
     */
    private val dir = File(app.getExternalFilesDir(null), "media").apply { mkdirs() }
    /**
     * The !! fails the test at construction if /clip/clip.mp4 is missing from the test classpath.
     */
    private val clip = File(dir, "clip.mp4").apply { writeBytes(VideoPlayerTest::class.java.getResourceAsStream("/clip/clip.mp4")!!.readBytes()) }
    /**
     * One cue, from 0 to 2 s, reading "Hello".
     */
    private val srt = File(dir, "clip.srt").apply { writeText("1\n00:00:00,000 --> 00:00:02,000\nHello\n") }
    /**
     * uid "clip-1" is the key the play log is stored under, so starts with clipJson share one
     * entry.
     */
    private val clipJson = """{"url":"file://${clip.path}","title":"Clip","uid":"clip-1",
        "listSubtitleURL":[{"url":"file://${srt.path}","language":"en"}]}"""

    /**
     * Unlike the cast test, this does not idle the looper; callers wait with waitFor for what they
     * need.
     */
    private fun start(json: String?) = Robolectric.buildActivity(VideoPlayer::class.java,
        Intent(app, VideoPlayer::class.java).apply { if (json != null) putExtra("movies", json) }).setup().get()

    /** Runs the main looper (and the player's clock) until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // Wall-clock deadline, because the playback thread runs in real time and not on the
        // looper's clock.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // idleFor advances the looper clock, so delayed messages such as progress updates run;
            // the sleep gives ExoPlayer's playback thread real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * The video track list fills only after the player has read the clip's tracks.
     */
    private fun ready(player: VideoPlayer) = waitFor { player.trackFormats.listVideo.isNotEmpty() }

    /** A vertical swipe up by 200 px at [x] from [y] over the player's gesture area. */
    private fun swipeUp(player: VideoPlayer, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // All events share the down time t; the moves go 100 and then 200 px up at a fixed x.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to y, MotionEvent.ACTION_MOVE to y - 100,
            MotionEvent.ACTION_MOVE to y - 200, MotionEvent.ACTION_UP to y - 200)) {
            player.binding.layoutGesture.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, at, 0))
        }
    }

    /** The text rows of the fragment shown in the menu card. */
    private fun cardRows(player: VideoPlayer): List<android.widget.TextView> {
        // Lets a pending fragment transaction commit before the view tree is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Expects the fragment's root to be a ScrollView around a LinearLayout of TextViews; a
        // different layout fails here with a ClassCastException.
        val list = (player.findViewById<android.view.ViewGroup>(R.id.fragmentFrameLayout).getChildAt(0) as ScrollView)
            .getChildAt(0) as LinearLayout
        return (0 until list.childCount).map { list.getChildAt(it) as android.widget.TextView }
    }

    @Test
    fun playsLocalClipWithSubtitleTracksAndMediaInfo() {
        // Checks the item handed to ExoPlayer first, and only then what the player found in the
        // file.
        val player = start(clipJson)
        waitFor { player.player.mediaItemCount == 1 }
        assertEquals("Clip", player.binding.title.text.toString())
        val config = player.player.currentMediaItem!!.localConfiguration!!
        assertEquals(clip.path, config.uri.path)
        // Each subtitle in listSubtitleURL becomes one subtitle configuration, keeping its
        // language.
        assertEquals(listOf("en"), config.subtitleConfigurations.map { it.language })
        assertEquals(srt.path, config.subtitleConfigurations[0].uri.path)
        ready(player)
        waitFor { player.trackFormats.listText.size == 1 }
        assertEquals("video/avc", player.trackFormats.listVideoFormat[0].sampleMimeType)
        val info = player.playerViewModel.mediaInfo.associate { it.key to it.value }
        assertEquals("Clip", info["Title"])
        // The Url entry is the URL as given, scheme included, not the resolved path.
        assertEquals("file://${clip.path}", info["Url"])
        assertEquals("en", info["Subtitles"])
    }

    @Test
    fun headersGoToTheHttpDataSourceWithUserAgentApart() {
        // Port 0 lets the OS pick a free port; the socket listens on loopback only, with a backlog
        // of 1.
        val server = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
        var request: List<String>? = null
        Thread {
            server.accept().use { s ->
                val reader = s.getInputStream().bufferedReader()
                // Reads the request up to the blank line that ends the headers, then answers 404
                // so no body is needed.
                request = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
            }
        }.start()
        start("""{"url":"http://127.0.0.1:${server.localPort}/v.mp4","title":"V","uid":"v1",
            "headers":{"Referer":"r","User-Agent":"UA1"}}""")
        waitFor { request != null }
        server.close()
        // drop(1) removes the request line; names are lowercased because header case can differ,
        // and each line splits at its first colon.
        val headers = request!!.drop(1).map { it.substringBefore(':').lowercase() to it.substringAfter(": ") }
        assertTrue(headers.contains("referer" to "r"))
        // Exactly one User-Agent, carrying UA1: the extra's User-Agent is used as the agent and is
        // not sent twice.
        assertEquals(listOf("UA1"), headers.filter { it.first == "user-agent" }.map { it.second })
    }

    @Test
    fun leavingSavesThePositionAndTheNextStartResumesThere() {
        val first = start(clipJson)
        waitFor { first.player.mediaItemCount == 1 }
        // The seek is made on the player directly, so the position saved on leaving is exactly
        // 2000 ms.
        first.player.seekTo(2000)
        first.onBackPressedDispatcher.onBackPressed()
        assertTrue(first.isFinishing)
        assertEquals(2000L, PlayLogDB(app).findByUid("clip-1")!!.lastPosition)

        val second = start(clipJson)
        assertEquals(1, second.player.mediaItemCount)
        // the item is handed to the player at 2000 ms; playback may already have moved on from there
        assertEquals(2000L, second.startPosition)
        // The window of 2000 to 2999 ms allows for playback moving on while the item is being set
        // up.
        assertTrue(second.player.currentPosition in 2000L..2999L)
    }

    @Test
    fun subtitleIconTogglesAndAPickedSrtBecomesATextTrack() {
        val player = start(clipJson)
        ready(player)
        // Text counts as off when its track type is in the selector's disabled types.
        fun textOff() = player.trackSelector.parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        player.binding.subtitleOffIcon.performClick()
        // Two clicks: the first leaves text enabled, the second disables it again.
        assertFalse(textOff())
        player.binding.subtitleOffIcon.performClick()
        assertTrue(textOff())

        // Written into the listed dir so the storage tab shows it next to clip.srt.
        val local = File(dir, "local.srt").apply { writeText("1\n00:00:00,000 --> 00:00:01,000\nHi\n") }
        player.binding.settingIcon.performClick()
        assertEquals(View.VISIBLE, player.binding.layoutMenuOption.visibility)
        player.binding.navigationMenu.selectedItemId = R.id.menu_player_storage
        shadowOf(Looper.getMainLooper()).idle()
        // no storage permission yet: the fragment asks with 212, the grant lists the .srt files
        assertNotNull(shadowOf(player).lastRequestedPermission)
        assertEquals(212, shadowOf(player).lastRequestedPermission.requestCode)
        // Robolectric shows no permission dialog, so the grant is delivered by hand with the same
        // request code.
        player.onRequestPermissionsResult(212, arrayOf("p"), intArrayOf(PackageManager.PERMISSION_GRANTED))
        cardRows(player).first { it.text == "local.srt" }.performClick()

        // Waits for two text tracks, the clip's own plus the picked file, and for a selected
        // subtitle track.
        waitFor { player.trackFormats.listText.size == 2 && player.subtitleTrack != null }
        val configs = player.player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations
        assertEquals(local.path, configs[0].uri.path)
        // The picked file is placed first among the subtitle configurations, with an id starting
        // "localsub".
        assertTrue(configs[0].id!!.startsWith("localsub"))
        assertFalse(textOff())
        // The path is saved under the clip's uid, which is what the next start reads back.
        assertEquals(local.path, PlayLogDB(app).findByUid("clip-1")!!.subtitle)
        assertEquals(R.drawable.ic_baseline_subtitles_24, shadowOf(player.binding.subtitleOffIcon.drawable).createdFromResId)

        // the next start reloads the chosen file from the play log
        val again = start(clipJson)
        assertEquals(local.path, again.player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations[0].uri.path)
    }

    @Test
    fun menuCardShowsTheInfoAndPicksAVideoTrack() {
        val player = start(clipJson)
        ready(player)
        player.binding.settingIcon.performClick()
        // The info tab is the one shown when the card opens.
        assertTrue(cardRows(player).any { it.text == "Title: Clip" })
        player.binding.navigationMenu.selectedItemId = R.id.menu_player_video
        val rows = cardRows(player)
        // One row per video track, in the order and with the text of listVideoTitle.
        assertEquals(player.trackFormats.listVideoTitle, rows.map { it.text.toString() })
        rows[0].performClick()
        val group = player.trackFormats.listVideo[0].mediaTrackGroup
        // Clicking a row sets a selector override for that track's group and makes its format the
        // current videoFormat.
        assertEquals(player.trackFormats.listVideo[0], player.trackSelector.parameters.overrides[group])
        assertEquals(player.trackFormats.listVideoFormat[0], player.videoFormat)
        player.binding.iconCloseCardMenu.performClick()
        assertEquals(View.GONE, player.binding.layoutMenuOption.visibility)
    }

    @Test
    fun menuCardRowsAreLightOnTheCardAndEveryTabShowsItsWordAndColour() {
        val player = start(clipJson)
        ready(player)
        player.binding.settingIcon.performClick()
        val nav = player.binding.navigationMenu
        // Labels are always shown, and each of the four tab icons must be a GradientDrawable with
        // its own colour.
        assertEquals(NavigationBarView.LABEL_VISIBILITY_LABELED, nav.labelVisibilityMode)
        assertEquals(4, (0 until 4).map { (nav.menu.getItem(it).icon as GradientDrawable).color!!.defaultColor }.toSet().size)
        // No icon tint is set, so the tabs keep their own colours.
        assertEquals(null, nav.itemIconTintList)
        // Collects rows from the info, video and storage tabs, delivering the storage grant after
        // each tab switch.
        val rows = cardRows(player) + listOf(R.id.menu_player_video, R.id.menu_player_storage).flatMap {
            nav.selectedItemId = it
            shadowOf(Looper.getMainLooper()).idle()
            player.onRequestPermissionsResult(212, arrayOf("p"), intArrayOf(PackageManager.PERMISSION_GRANTED))
            cardRows(player)
        }
        assertTrue(rows.any { it.text == "Title: Clip" } && rows.any { it.text == "clip.srt" })
        // The card colour is translucent, so it is composited over black before the contrast of
        // each row is measured.
        val card = ColorUtils.compositeColors(0xEE202020.toInt(), Color.BLACK)
        // Each row's text must reach a contrast ratio of at least 4.5 against the card; the row
        // text is shown on failure.
        for (row in rows) assertTrue("${row.text}", ColorUtils.calculateContrast(row.currentTextColor, card) >= 4.5)
    }

    @Test
    fun rotatingKeepsTheSameActivityAndPlayerPlayingOn() {
        // The controller is kept so the same activity can be taken through a configuration change.
        val controller = Robolectric.buildActivity(VideoPlayer::class.java,
            Intent(app, VideoPlayer::class.java).putExtra("movies", clipJson)).setup()
        val player = controller.get()
        val exo = player.player
        // Waits until 1.2 s has played, so rotation happens mid-playback.
        waitFor { exo.currentPosition >= 1200 }
        assertEquals(320, player.window.decorView.width)
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // Robolectric recreates the activity on configurationChange unless it declares it handles
        // the change, so the same activity and player show that it does.
        assertSame(player, controller.get())
        assertSame(exo, player.player)
        val at = exo.currentPosition
        assertTrue(at >= 1200)
        // The playback thread moves the position on its own, so wait for the turned screen's layout as well.
        waitFor { exo.currentPosition > at && player.window.decorView.width == 470 }
        // Swipes up on the left half (x 197) and then on the right half (x 400) of the turned screen.
        val music = android.media.AudioManager.STREAM_MUSIC
        // Volume starts at 5, so the left swipe can be shown to leave it alone and the right swipe
        // to raise it.
        player.audioManager.setStreamVolume(music, 5, 0)
        val brightness = player.window.attributes.screenBrightness
        swipeUp(player, 197f, 300f)
        assertEquals(5, player.audioManager.getStreamVolume(music))
        assertTrue(player.window.attributes.screenBrightness != brightness)
        swipeUp(player, 400f, 300f)
        assertTrue(player.audioManager.getStreamVolume(music) > 5)
        player.onBackPressedDispatcher.onBackPressed()
        // The position saved on leaving is past the one read right after rotation, so playback
        // went on.
        assertTrue(PlayLogDB(app).findByUid("clip-1")!!.lastPosition > at)
    }

    @Test
    fun brightnessGestureIsSavedAndReadOnTheNextStart() {
        val player = start(clipJson)
        val area = player.binding.layoutGesture
        // setup has laid the view out, so its width can place the swipe on the left quarter.
        assertTrue(area.width > 0)
        swipeUp(player, area.width / 4f, 400f)
        // The level is stored as text under "brightness" and must equal the activity's
        // savedBrightness.
        val saved = app.settings().read("brightness")
        assertNotNull(saved)
        assertEquals(player.savedBrightness, saved!!.toFloat(), 0f)
        // An upward swipe must leave the brightness above one half.
        assertTrue(saved.toFloat() > 0.5f)

        val next = start(clipJson)
        // The next start applies the saved value to its window.
        assertEquals(saved.toFloat(), next.window.attributes.screenBrightness, 0f)
    }

    @Test
    fun aSavedSubtitleFileThatIsGoneDeletesThePlayLogEntry() {
        // The entry points at a local subtitle file that does not exist.
        PlayLogDB(app).apply { updateLastPosition(1500, "clip-1"); updateSubtitle("clip-1", "/gone/old.srt", "old") }
        val player = start(clipJson)
        // The entry is deleted while the activity starts, but startPosition keeps the 1500 ms read
        // from it.
        assertEquals(null, PlayLogDB(app).findByUid("clip-1"))
        assertEquals(1500L, player.startPosition)
        // a subtitle from a secure web address is no local file: the entry stays
        PlayLogDB(app).apply { updateLastPosition(1500, "clip-1"); updateSubtitle("clip-1", "https://127.0.0.1:9/s.srt", "web") }
        assertEquals(1500L, start(clipJson).startPosition)
        assertEquals("https://127.0.0.1:9/s.srt", PlayLogDB(app).findByUid("clip-1")?.subtitle)
    }

    @Test
    fun closingWithoutTheBackHandlerReleasesThePlayer() {
        val controller = Robolectric.buildActivity(VideoPlayer::class.java,
            Intent(app, VideoPlayer::class.java).putExtra("movies", clipJson)).setup()
        val exo = controller.get().player
        waitFor { exo.mediaItemCount == 1 }
        controller.pause().stop().destroy()
        // The check passes once ExoPlayer's playback thread has ended, which happens when the
        // player is released.
        waitFor { !exo.playbackLooper.thread.isAlive }
    }

    @Test
    fun noisyAudioPausesAndAVolumeChangeIsSaved() {
        // with no volume saved yet the player keeps the current one
        app.getSystemService(android.media.AudioManager::class.java).setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 7, 0)
        val player = start(clipJson)
        // Nothing saved under "volume", so the stream keeps the 7 set before start.
        assertEquals(7, player.audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC))
        waitFor { player.player.mediaItemCount == 1 }
        assertTrue(player.player.playWhenReady)
        // The noisy-audio broadcast must stop playback by clearing playWhenReady.
        app.sendBroadcast(Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(player.player.playWhenReady)

        player.audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 5, 0)
        // The activity listens for this action string and saves the current stream volume, as
        // text, under "volume".
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("5", app.settings().read("volume"))
    }

    @Test
    fun missingOrMalformedMoviesShowsTheErrorAndCloses() {
        // Both a missing extra and unparsable JSON must give the same "movies data null" error.
        for (json in listOf(null, "{not json")) {
            val player = Robolectric.buildActivity(VideoPlayer::class.java,
                Intent(app, VideoPlayer::class.java).apply { if (json != null) putExtra("movies", json) }).create().get()
            assertTrue(player.isFinishing)
            assertEquals(app.getString(R.string.movie_player_error, "movies data null"), ShadowToast.getTextOfLatestToast())
        }
    }
}
