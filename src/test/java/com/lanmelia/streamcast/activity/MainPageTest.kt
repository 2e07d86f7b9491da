/*
 * Tests the main page and the screens that lead to it: splash, notification and lock screens, the
 * streaming tab, the navigation drawer and resuming a cast. Most cases build MainPage through
 * mainPage, which grants the media permissions first so the page starts without a permission
 * prompt. They read which screen was started from the shadow's next started activity.
 */
package com.lanmelia.streamcast.activity

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastState
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.shadows.ShadowDialog
import testutil.CastStandIn
import android.os.Looper
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import java.time.Duration
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import com.lanmelia.streamcast.R
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.model.player.Movies
import com.lanmelia.streamcast.ui.activity.MainActivity
import fragments.StreamUrlFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainPageTest {

    companion object {
        val PERMISSIONS = arrayOf("android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO",
            "android.permission.READ_MEDIA_IMAGES")
    }

    private val app = RuntimeEnvironment.getApplication() as App

    /**
     * The default intent carries no extras. Callers pass the intent another screen forwarded when
     * they test that hand-off.
     */
    private fun mainPage(intent: Intent = Intent(app, MainPage::class.java)): MainPage {
        // with storage access MainPage asks for nothing once laid out
        shadowOf(app).grantPermissions(*PERMISSIONS)
        return Robolectric.buildActivity(MainPage::class.java, intent).setup().get()
    }

    /**
     * The cast throws if the frame holds any other fragment, so calling this also asserts that the
     * streaming tab is shown.
     */
    private fun streamTab(page: MainPage) =
        page.supportFragmentManager.findFragmentById(R.id.frameLayout) as StreamUrlFragment

    /**
     * Decodes the "movies" extra back into a Movies object with Gson. The intent and the extra are
     * both required.
     */
    private fun movieOf(intent: Intent?) = Gson().fromJson(intent!!.getStringExtra("movies"), Movies::class.java)

    @Test
    fun splashScreenOpensMainPageWithTheNotificationAndMarksTheAppReady() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java,
            Intent(app, SplashScreen::class.java).putExtra("notifData", "{}")).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainPage::class.java.name, next.component!!.className)
        assertEquals("{}", next.getStringExtra("notifData"))
        // The splash forwards its notifData unchanged and marks the app ready before it finishes.
        assertTrue(app.isReady)
        assertTrue(splash.isFinishing)
        // MainPage opens on the streaming tab
        val page = mainPage(next)
        assertEquals(R.id.streaming, page.binding.btnNavigation.selectedItemId)
        streamTab(page)
    }

    @Test
    fun mainPageShowsTheMovieItWasGiven() {
        // The movie's title and URL arrive as JSON in the "movies" extra and must fill the
        // streaming tab's fields.
        val page = mainPage(Intent(app, MainPage::class.java)
            .putExtra("movies", """{"url":"http://127.0.0.1:8080/m.mp4","title":"Movie M"}"""))
        val view = streamTab(page).requireView()
        assertEquals("Movie M", view.findViewById<TextView>(R.id.movieTitle).text.toString())
        assertEquals("http://127.0.0.1:8080/m.mp4", view.findViewById<EditText>(R.id.inputUrl).text.toString())
    }

    @Test
    fun streamingTabPlaysHereOrOnCastAndIgnoresAnEmptyUrl() {
        val page = mainPage()
        val view = streamTab(page).requireView()
        val input = view.findViewById<EditText>(R.id.inputUrl)
        input.setText("")
        view.findViewById<Button>(R.id.btnPlayVideo).performClick()
        // An empty URL starts nothing.
        assertNull(shadowOf(page).nextStartedActivity)

        input.setText("http://127.0.0.1:8080/a.mp4")
        view.findViewById<Button>(R.id.btnPlayVideo).performClick()
        val video = shadowOf(page).nextStartedActivity
        assertEquals(VideoPlayer::class.java.name, video.component!!.className)
        assertEquals("http://127.0.0.1:8080/a.mp4", movieOf(video).url)
        // With no title given, the expected title is the URL's file name, a.mp4.
        assertEquals("a.mp4", movieOf(video).title)

        // unpaid: the cast goes through the ad stand-in, which closes at once
        view.findViewById<Button>(R.id.btnPlayCast).performClick()
        val cast = shadowOf(page).nextStartedActivity
        assertEquals(VideoCastPlayer::class.java.name, cast.component!!.className)
        assertEquals("http://127.0.0.1:8080/a.mp4", movieOf(cast).url)
    }

    @Test
    fun drawerEntriesStartTheirScreensAndResumeWithNothingSavedSaysSo() {
        val page = mainPage()
        val menu = page.binding.navigationView.menu
        val expected = listOf(LocalVideos::class.java, LocalSubtitle::class.java, MainActivity::class.java)
        expected.forEachIndexed { index, screen ->
            page.binding.navigationView.menu.performIdentifierAction(index, 0)
            assertEquals(screen.name, shadowOf(page).nextStartedActivity.component!!.className)
        }
        // With no saved cast, entry 3 starts nothing and shows the cannot_resume_cast toast.
        app.mediaStore.clearLastCast()
        menu.performIdentifierAction(3, 0)
        assertNull(shadowOf(page).nextStartedActivity)
        assertEquals(app.getString(R.string.cannot_resume_cast), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun actionBarDrawerButtonOpensAndClosesTheDrawer() {
        val page = mainPage()
        val bar = page.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)
        // single() asserts that the toolbar has exactly one image button, the drawer toggle.
        val button = bar.children.filterIsInstance<ImageButton>().single()
        assertEquals(app.getString(R.string.open_drawer), button.contentDescription)
        val drawer = page.binding.drawerLayout
        // the slide runs on the frames' computeScroll, which nothing draws here
        val click = { button.performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            drawer.computeScroll(); shadowOf(Looper.getMainLooper()).idle() }
        click()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // The drawer holds four entries, matching the ids 0 to 3 used in the drawer test.
        assertEquals(4, page.binding.navigationView.menu.size())
        click()
        // After the second click the drawer must not be visible at all, not merely closing.
        assertFalse(drawer.isDrawerVisible(GravityCompat.START))
    }

    @Test
    fun resumeDialogCastsTheSavedMovieFromItsPositionOnAnotherSession() {
        fun connect(session: String) = CastStandIn.connect(app, session).also {
            `when`(app.castManager!!.castContext!!.castState).thenReturn(CastState.CONNECTED)
        }
        fun open(intent: Intent) = Robolectric.buildActivity(VideoCastPlayer::class.java, intent).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
        val first = connect("a")
        val cast = open(Intent(app, VideoCastPlayer::class.java)
            .putExtra("movies", """{"url":"http://127.0.0.1:9/night.mp4","title":"Night Film","uid":"nf-1"}"""))
        // The position is stubbed before back, so 42000 ms is the position the player reads on
        // leaving. The later load on another session must carry it.
        `when`(first.approximateStreamPosition).thenReturn(42000L)
        cast.onBackPressedDispatcher.onBackPressed()

        // the same session goes straight back to the player, which sends nothing new
        val same = connect("a")
        val page = mainPage()
        // With the same session id, resumeCast starts the player at once, with no dialog.
        page.resumeCast()
        open(shadowOf(page).nextStartedActivity)
        verify(same, never()).load(any(MediaLoadRequestData::class.java))

        val other = connect("b")
        page.resumeCast()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        open(shadowOf(page).nextStartedActivity)
        val load = ArgumentCaptor.forClass(MediaLoadRequestData::class.java)
        verify(other).load(load.capture())
        assertEquals("http://127.0.0.1:9/night.mp4", load.value.mediaInfo!!.contentId)
        // The load carries the URL as its content id and the saved 42000 ms as its start time.
        assertEquals(42000L, load.value.currentTime)
    }

    @Test
    fun backClosesAnOpenDrawerFirst() {
        val page = mainPage()
        // Opened without animation so the drawer is fully open before back is pressed.
        page.binding.drawerLayout.openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idle()
        page.onBackPressedDispatcher.onBackPressed()
        assertTrue(!page.isFinishing)
        // A fresh page with a closed drawer finishes on back.
        val closed = mainPage()
        closed.onBackPressedDispatcher.onBackPressed()
        assertTrue(closed.isFinishing)
    }

    @Test
    fun notificationTapReachesMainPageWhichOpensTheUrl() {
        // Sets the ready flag that the splash screen would otherwise have set.
        app.isReady = true
        val notif = Robolectric.buildActivity(NotifManager::class.java, Intent(app, NotifManager::class.java)
            .putExtra("notifData", """{"type":0,"title":"T","url":"https://example.org/u"}""")).setup().get()
        val forwarded = shadowOf(notif).nextStartedActivity
        assertEquals(MainPage::class.java.name, forwarded.component!!.className)
        assertTrue(notif.isFinishing)
        val page = mainPage(forwarded)
        // Idling lets the page handle the forwarded notification. A type 0 notification with a URL
        // must end in an ACTION_VIEW intent for that URL.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/u", opened.dataString)

        val broken = Robolectric.buildActivity(NotifManager::class.java, Intent(app, NotifManager::class.java)
            .putExtra("notifData", "{not json")).setup().get()
        assertNull(shadowOf(broken).nextStartedActivity)
        assertTrue(broken.isFinishing)
    }

    @Test
    fun lockPageShowsItsMessageAndOpensItsUrl() {
        val page = Robolectric.buildActivity(LockPage::class.java, Intent(app, LockPage::class.java)
            .putExtra("LockMsg", """{"lock":true,"msg":"Moved","url":"https://example.org/new"}""")).setup().get()
        assertEquals("Moved", page.binding.lockInfo.text.toString())
        page.binding.btnOpenUrl.performClick()
        assertEquals("https://example.org/new", shadowOf(page).nextStartedActivity.dataString)

        val plain = Robolectric.buildActivity(LockPage::class.java).setup().get()
        // With no LockMsg extra, the screen shows the default LockMsg message.
        assertEquals(com.lanmelia.streamcast.model.main.LockMsg().msg, plain.binding.lockInfo.text.toString())
    }
}
