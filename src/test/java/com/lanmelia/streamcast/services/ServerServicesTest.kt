package com.lanmelia.streamcast.services

import testutil.remote
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.model.localhost.StreamData
import database.StreamDB
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import listener.ServerListener
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.net.ConnectException
import java.net.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ServerServicesTest {

    /** MediaStore stand-in: _ID -> (_data, media_type). */
    class FakeMedia : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the uri, projection, selection and sort, and looks up only args[0]. It always
         * returns the columns _data and media_type, with one row or none. An unknown id gives an
         * empty cursor.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_data", "media_type")).apply { rows[args?.get(0)]?.let { addRow(arrayOf(it.first, it.second)) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * In the companion so the provider instance Robolectric creates and the test share one map. It
     * is never cleared, so each test uses its own keys.
     */
    companion object { val rows = mutableMapOf<String, Pair<String, Int>>() }

    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Filled by the receiver on the main looper, so it only changes while await idles that looper.
     */
    private val received = mutableListOf<Intent>()
    private val http = OkHttpClient()
    private var stop: (() -> Unit)? = null

    @Before
    fun setUp() {
        System.setProperty("streamcast.host", "127.0.0.1")
        // create("media") registers the provider under that authority.
        Robolectric.buildContentProvider(FakeMedia::class.java).create("media")
        val filter = IntentFilter().apply {
            // Both stop spellings are listed because ServerServices and StreamingServices each
            // broadcast one of them.
            listOf("SERVER_STARTED", "SERVER_FAILED", "SERVER_STARTED_SUCCESS", "SERVER_STOPPED", "SERVER_STOPED").forEach(::addAction)
        }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received.add(intent) }
        }, filter)
    }

    @After
    fun tearDown() { stop?.invoke() }

    private fun await(action: String, count: Int = 1): Intent {
        // Polls up to 200 times 25 ms, about 5 s, for the count-th broadcast of the action, idling
        // the main looper so queued broadcasts are delivered.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            received.filter { it.action == action }.getOrNull(count - 1)?.let { return it }
            Thread.sleep(25)
        }
        // fail always throws. The extra throw gives the function a value-free end that the Intent
        // return type accepts.
        fail("no $action broadcast"); throw AssertionError()
    }

    private lateinit var service: ServiceController<ServerServices>

    /** App.startLocalServer(), then the service it asked for runs that intent; returns the base URL. */
    private fun startServer(count: Int = 1): String {
        // This only asks for the service. The test then runs the requested intent itself through
        // the controller.
        app.startLocalServer()
        val intent = shadowOf(app).nextStartedService
        assertEquals("START_SERVER", intent.action)
        // The controller is built only on the first start. Later calls reuse it, so a second start
        // reaches the same service instance.
        if (count == 1) service = Robolectric.buildService(ServerServices::class.java, intent).create()
        // The start id is count, so the second start is distinguishable from the first.
        service.withIntent(intent).startCommand(0, count)
        stop = { service.withIntent(Intent(app, ServerServices::class.java).setAction("STOP_SERVER")).startCommand(0, 9) }
        // Returns the base URL carried by the count-th SERVER_STARTED broadcast.
        return await("SERVER_STARTED", count).getStringExtra(ServerListener.EXTRA_URL)!!
    }

    /**
     * The caller must close the Response, which the tests do with use.
     */
    private fun get(url: String, range: String? = null) = http.newCall(
        Request.Builder().url(url).apply { range?.let { header("Range", it) } }.build()
    ).execute()

    private fun assertRefused(port: Int) {
        // Passes only on ConnectException. A successful connect means the port is still listening.
        try { Socket("127.0.0.1", port).close(); fail("port still open") } catch (_: ConnectException) { }
    }

    @Test
    fun startServesMediaStoreFileWithRangesAnd404() {
        // 1 MiB (1048576 bytes) of random data, so any byte mix-up shows in the array comparison.
        val data = Random.nextBytes(1 shl 20)
        val file = File.createTempFile("video", ".mp4").apply { writeBytes(data); deleteOnExit() }
        // media_type 3 marks the row as a video.
        rows["42"] = file.path to 3
        val url = startServer()
        assertTrue(url, Regex("http://127\\.0\\.0\\.1:\\d+").matches(url))
        get("$url/42.mp4").use {
            assertEquals(200, it.code)
            assertEquals("video/mp4", it.header("Content-Type"))
            assertArrayEquals(data, it.body!!.bytes())
        }
        get("$url/42.mp4", "bytes=100-199").use {
            assertEquals(206, it.code)
            assertEquals("bytes 100-199/${1 shl 20}", it.header("Content-Range"))
            assertArrayEquals(data.copyOfRange(100, 200), it.body!!.bytes())
        }
        get("$url/999999.mp4").use { assertEquals(404, it.code) }
    }

    @Test
    fun streamRowIsProxiedWithItsHeadersAndUserAgent() {
        // The remote() thread appends request lines while the test thread reads them.
        val seen = CopyOnWriteArrayList<String>()
        val remote = remote("remote-video-bytes", seen)
        StreamDB(app).insert(StreamData().apply {
            // The uid is the number requested in the path. headers is a JSON object whose entries
            // must reach the remote server as request headers.
            uid = 123456; path = "$remote/v.mp4"; headers = "{\"X-Token\":\"t1\"}"; userAgent = "UA2"; type = 1
        })
        val url = startServer()
        get("$url/123456.mp4").use { assertEquals("remote-video-bytes", it.body!!.string()) }
        // seen[0] is the request line, so the remote path and method are checked there.
        assertTrue(seen.toString(), seen[0].startsWith("GET /v.mp4 "))
        assertTrue(seen.toString(), seen.contains("X-Token: t1") && seen.contains("User-Agent: UA2"))
    }

    @Test
    fun subRipSubtitleIsServedAsWebVtt() {
        // SubRip input with CRLF endings and comma decimals. The expected WebVTT uses LF endings
        // and dot decimals after a WEBVTT header.
        val srt = "1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\n\r\n2\r\n00:00:03,000 --> 00:00:04,000\r\nWorld\r\n"
        StreamDB(app).insert(StreamData().apply { uid = 222222; path = remote(srt, mutableListOf()) + "/s.srt"; type = 4 })
        val url = startServer()
        get("$url/222222.vtt").use {
            assertEquals("text/vtt", it.header("Content-Type"))
            val vtt = it.body!!.string()
            assertTrue(vtt, vtt.startsWith("WEBVTT"))
            assertTrue(vtt, vtt.contains("1\n00:00:01.000 --> 00:00:02.500\nHello\n"))
            assertTrue(vtt, vtt.contains("2\n00:00:03.000 --> 00:00:04.000\nWorld\n"))
        }
    }

    @Test
    fun mediaStoreSubtitleAndPhotoAreServedByKind() {
        val srt = File.createTempFile("sub", ".srt").apply { writeText("1\n00:00:05,000 --> 00:00:06,000\nHi\n"); deleteOnExit() }
        val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        // media_type 0 (no media kind) with a .vtt request is served as a converted subtitle.
        rows["43"] = srt.path to 0
        // media_type 1 is an image, served raw as JPEG.
        rows["44"] = photo.path to 1
        val url = startServer()
        get("$url/43.vtt").use { assertEquals("WEBVTT\n\n1\n00:00:05.000 --> 00:00:06.000\nHi\n\n", it.body!!.string()) }
        get("$url/44.jpg").use {
            assertEquals("image/jpeg", it.header("Content-Type"))
            assertArrayEquals(byteArrayOf(1, 2, 3), it.body!!.bytes())
        }
    }

    @Test
    fun secondStartReusesTheServerAndStopClosesItsPort() {
        val url = startServer()
        // The second start returns the same URL, so the same server and port are reused.
        assertEquals(url, startServer(2))
        val port = URI(url).port
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // One notification is shown while the server runs, even after two starts.
        assertEquals(1, notifications.allNotifications.size)
        // stop is cleared so tearDown does not stop the server a second time.
        stop!!.invoke(); stop = null
        await("SERVER_STOPPED")
        assertEquals(0, notifications.allNotifications.size)
        assertRefused(port)
    }

    @Test
    fun streamingServicesReusesItsServerAndStops() {
        val service = Robolectric.buildService(StreamingServices::class.java, Intent().setAction("START_SERVER")).create().startCommand(0, 1)
        val port = URI(await("SERVER_STARTED").getStringExtra(ServerListener.EXTRA_URL)!!).port
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(1, notifications.allNotifications.size)
        // A repeated start on a running server broadcasts SERVER_STARTED_SUCCESS instead of
        // starting a new server.
        service.startCommand(0, 2)
        await("SERVER_STARTED_SUCCESS")
        service.withIntent(Intent().setAction("STOP_SERVER")).startCommand(0, 3)
        // StreamingServices announces its stop with this spelling.
        await("SERVER_STOPED")
        assertEquals(0, notifications.allNotifications.size)
        assertRefused(port)
    }

    @Test
    fun streamingServicesStopsAStaleServerBeforeStartingAnother() {
        val streaming = Robolectric.buildService(StreamingServices::class.java, Intent().setAction("START_SERVER")).create()
        // a server whose job runs while its socket is not bound yet
        val stale = LocalServer(StreamDB(app), "127.0.0.1", null)
        // The job never finishes by itself, so only a cancel from the service can end it.
        stale.job = stale.scope.launch { awaitCancellation() }
        streaming.get().server = stale
        streaming.startCommand(0, 1)
        // Starting must cancel the stale server's job before it announces a new server.
        assertTrue(stale.job!!.isCancelled)
        await("SERVER_STARTED")
        // stop is never set in this test, so the server is stopped here rather than in tearDown.
        streaming.withIntent(Intent().setAction("STOP_SERVER")).startCommand(0, 2)
    }
}
