/*
 * Drives the messaging service under Robolectric by handing it RemoteMessages built from a Bundle
 * whose "body" is percent-encoded JSON, then reads back the notifications the shadow
 * NotificationManager recorded. Tests that depend on the clock shift the default time zone through
 * at(). tearDown restores the zone captured when the test instance was built and tears down Glide,
 * so neither leaks into the next test. Notifications posted off the main thread are polled with
 * awaitShown. Taps are replayed by rebuilding NotifManager and then MainPage from the intent saved
 * in the notification's PendingIntent.
 */
package com.lanmelia.streamcast.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import com.bumptech.glide.Glide
import com.google.firebase.messaging.RemoteMessage
import com.lanmelia.streamcast.activity.MainPage
import com.lanmelia.streamcast.activity.NotifManager
import com.lanmelia.streamcast.activity.SplashScreen
import com.lanmelia.streamcast.core.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import prefs.AppSettings
import util.TimeUtil
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FirebaseMSCTest {
    /**
     * Cast to App so tests can flip isReady and reach settings().
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * A getter, so every read fetches the current shadow list and sees notifications posted after
     * earlier reads.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * JUnit 4 builds a fresh instance per test, so this holds the zone in force before that test's
     * at() calls.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
        // Resets Glide's singleton so a picture load from one test cannot deliver into the next.
        Glide.tearDown()
    }

    /** Makes the local clock read [hour]:00 now, by the default time zone. */
    private fun at(hour: Int) {
        val day = 86_400_000L
        // Local time is now plus the zone offset, so this offset puts the local time of day at
        // exactly hour:00:00.000. For example, if UTC time of day is 14:30 and hour is 20,
        // floorMod gives 5.5 h. The result always lies in [0, 24 h).
        val offset = Math.floorMod(hour * 3_600_000L - System.currentTimeMillis(), day)
        // Offsets above 12 h are moved down a day to stay in the zone offset range, so 23 h
        // becomes -1 h with the same time of day. The "T$hour" id is only a label.
        TimeZone.setDefault(SimpleTimeZone((if (offset > day / 2) offset - day else offset).toInt(), "T$hour"))
    }

    /**
     * Builds a new service for every message, so no service state carries between sends. The body
     * is percent-encoded before it goes into the Bundle.
     */
    private fun send(body: String, from: String = "/topics/all") =
        Robolectric.buildService(FirebaseMSC::class.java).create().get().onMessageReceived(
            RemoteMessage(Bundle().apply { putString("from", from); putString("body", Uri.encode(body)) })
        )

    /** Waits for notifications shown from the message's pool (and Glide's main-thread delivery). */
    private fun awaitShown(count: Int): List<Notification> {
        // Runs at most 100 rounds of 50 ms, about 5 s. Each round idles the main looper so posted
        // work runs. If fewer than count notifications appear, it still returns what was shown and
        // leaves the caller's assertion to fail.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shown.size >= count) break
            Thread.sleep(50)
        }
        return shown
    }

    /**
     * Null when the extra is absent.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    @Test
    fun appUpdateIsShownAndItsTapOpensTheUrlFromMainPage() {
        send("""{"app_update":{"type":0,"title":"New","desc":"v2","url":"https://example.org/u"}}""")
        // An app_update is posted synchronously, so no awaitShown is needed before single().
        val n = shown.single()
        assertEquals("New", n.text(Notification.EXTRA_TITLE))
        assertEquals("v2", n.text(Notification.EXTRA_TEXT))

        // savedIntent is the intent the tap would deliver to NotifManager.
        val tap = shadowOf(n.contentIntent).savedIntent
        val early = shadowOf(Robolectric.buildActivity(NotifManager::class.java, tap).create().get()).nextStartedActivity
        // While App.isReady is false, NotifManager forwards the tap to SplashScreen instead of
        // MainPage.
        assertEquals(SplashScreen::class.java.name, early.component?.className) // app not ready yet
        app.isReady = true
        assertTrue(opened(n).contains("https://example.org/u"))
    }

    /** Fires the notification's tap through NotifManager to MainPage; the urls MainPage opens. */
    private fun opened(n: Notification): List<String?> {
        val tap = shadowOf(n.contentIntent).savedIntent
        val forward = shadowOf(Robolectric.buildActivity(NotifManager::class.java, tap).create().get()).nextStartedActivity
        assertEquals(MainPage::class.java.name, forward.component?.className)
        val main = Robolectric.buildActivity(MainPage::class.java, forward).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Drains every started activity until the shadow returns null and keeps the data of
        // ACTION_VIEW intents only.
        return generateSequence { shadowOf(main).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }
            .map { it.dataString }.toList()
    }

    @Test
    fun eachNotificationOpensItsOwnUrl() {
        // Ready from the start, so opened() reaches MainPage for both taps.
        app.isReady = true
        for (title in listOf("First", "Second")) {
            send("""{"app_update":{"type":0,"title":"$title","desc":"d","url":"https://example.org/${title.lowercase()}"}}""")
        }
        // Both notifications are open at once, so the test fails if the second message's url
        // replaces the first one's in the earlier tap.
        for (title in listOf("First", "Second")) {
            val n = shown.single { it.text(Notification.EXTRA_TITLE) == title }
            assertEquals(listOf("https://example.org/${title.lowercase()}"), opened(n))
        }
    }

    @Test
    fun otherTopicAndBodyThatIsNotJsonShowNothing() {
        // A valid JSON body from a topic other than "/topics/all" must show nothing.
        send("""{"app_update":{"type":0,"title":"New","desc":"v2"}}""", from = "/topics/other")
        // A malformed body must not throw out of onMessageReceived and must show nothing.
        send("not json {")
        assertTrue(shown.isEmpty())
    }

    @Test
    fun appPromoteNeedsTheSettingTheEveningAndThreeHoursGaps() {
        val settings = app.settings()
        val promo = """{"app_promote":{"type":4,"title":"Try","desc":"it"}}"""
        at(20)
        send(promo) // the first message only records the install time
        assertTrue(settings.contains("first_install"))
        // TimeUtil.now() is in seconds, so this backdates the install by 4 h (14400 s).
        AppSettings.save(settings, "first_install", (TimeUtil.now() - 4 * 3600).toString())
        at(18)
        // 18:00 is outside the allowed evening, so nothing is shown although the install is old
        // enough.
        send(promo)
        at(20)
        AppSettings.save(settings, "notifications", "false")
        send(promo)
        // None of the three sends so far passed all the conditions: first run, wrong hour, and
        // setting off.
        assertTrue(shown.isEmpty())

        AppSettings.save(settings, "notifications", "true")
        // At 20:00 with the setting on and a 4-hour-old install, this is the first send to pass
        // every check.
        send(promo)
        assertEquals("Try", awaitShown(1).single().text(Notification.EXTRA_TITLE))
        // Showing a promo stamps last_notif with the current time in seconds.
        assertTrue(TimeUtil.now() - settings.getString("last_notif")!!.toLong() < 60)
        // One hour later (21:00): the last notification is 3600 s old.
        AppSettings.save(settings, "last_notif", (TimeUtil.now() - 3600).toString())
        at(21)
        // A one-hour gap is below three hours, so the count stays at 1.
        send(promo)
        assertEquals(1, shown.size)
    }

    @Test
    fun infoShowsItsBundledPictureOrTextOnly() {
        send("""{"info":{"type":2,"title":"Pic","desc":"d"}}""")
        // The picture variant is posted through Glide, so it has to be awaited.
        val picture = awaitShown(1).single()
        assertEquals(96, picture.extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE)!!.width) // chd_notification.png
        Class.forName("com.bumptech.glide.GeneratedAppGlideModuleImpl") // GlideModuleApp is registered

        // A type 5 info carries no picture.
        send("""{"info":{"type":5,"title":"Text","desc":"d"}}""")
        // awaitShown(2) waits until both notifications exist, because the picture one may still be
        // arriving.
        val text = awaitShown(2).first { it.text(Notification.EXTRA_TITLE) == "Text" }
        assertNull(text.extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE))
    }
}
