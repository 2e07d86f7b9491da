/*
 * A small HTTP/1.1 server on a system-chosen port of the given host. start launches an accept loop
 * on the IO scope, and each accepted connection gets its own coroutine that parses one request,
 * answers it and closes. A request resolves by uid first in StreamDB, then in MediaStore; local
 * bytes go out through send, which handles byte ranges. connections holds the open sockets so stop
 * can close them once the loop has ended.
 */
package com.lanmelia.streamcast.services

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanmelia.streamcast.core.App
import com.lanmelia.streamcast.model.localhost.RequestHeader
import com.lanmelia.streamcast.model.localhost.StreamData
import com.lanmelia.streamcast.model.localhost.SubtitleCue
import database.StreamDB
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import listener.ServerListener
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections

/**
 * The app's local HTTP server (ServerServices' HttpServer and StreamingServices' LocalServer are this class).
 * GET /<uid>.<ext>: a StreamDB uid is proxied from its remote path (type 1-3) or served as WebVTT (type 4);
 * any other uid is a MediaStore _ID (.mp4/.mp3 the file, .jpg the photo or a thumbnail, .vtt the subtitle).
 */
class LocalServer(private val db: StreamDB, private val hostAddress: String?, private var listener: ServerListener?) {

    /** ServerServices' form: the host is App.hostAddress when the service is created. */
    constructor(service: ServerServices) : this(StreamDB(service), (service.application as App).hostAddress, null)

    /**
     * The accept loop's coroutine; start tests it together with socket to decide between reporting
     * the running server and launching a new one.
     */
    var job: Job? = null
    /**
     * Set only after a successful bind and still set after close, which is why start also checks
     * isClosed.
     */
    var socket: ServerSocket? = null
    /**
     * SupervisorJob keeps one failing connection coroutine from cancelling the accept loop or the
     * other connections.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient()
    /**
     * Gson type token for decoding a stored headers JSON object into a String to String map.
     */
    private val mapType = object : TypeToken<Map<String, String>>() {}.type
    /**
     * Synchronized because the accept loop adds and the connection coroutines remove on different
     * IO threads; stop copies it under the lock before closing.
     */
    private val connections: MutableSet<Socket> = Collections.synchronizedSet(HashSet())

    /** Starts the server, or tells the listener again the URL of the one running. */
    fun start(listener: ServerListener) {
        // The listener is replaced on every call, so the latest caller gets the callbacks on
        // either path.
        this.listener = listener
        val running = socket
        // Reuse needs an active job, a socket, and that socket still open; otherwise a new loop
        // starts, on a newly chosen port.
        if (job?.isActive == true && running != null && !running.isClosed) listener.onStarted(baseUrl(running))
        else job = scope.launch { startServer() }
    }

    suspend fun startServer() {
        val server = try {
            // Port 0 lets the system pick a free port, with a backlog of 50. A null host is raised
            // as an IOException, so it reaches onFailed the same way a bind error does.
            ServerSocket(0, 50, InetAddress.getByName(hostAddress ?: throw IOException("no host address")))
        } catch (e: IOException) {
            listener?.onFailed()
            return
        }
        // socket is set before onStarted reports the URL, so a start call made from then on finds
        // the running server.
        socket = server
        listener?.onStarted(baseUrl(server))
        // use closes the server socket however the loop ends.
        server.use {
            while (currentCoroutineContext().isActive) {
                // accept blocks without checking coroutine cancellation, so the loop ends when
                // stop closes the socket and accept throws.
                val connection = try { server.accept() } catch (e: IOException) { break }
                connections.add(connection)
                // Each connection leaves the set when its coroutine finishes, whether serve
                // returned or threw.
                scope.launch { try { serve(connection) } finally { connections.remove(connection) } }
            }
        }
    }

    /**
     * Returns once the accept loop has ended, so the port refuses new connections from then on;
     * the connections still open are closed.
     */
    fun stop() {
        // Order matters: cancelling makes the isActive check fail, and closing unblocks accept.
        // Waiting for the job then ensures no accept can add a socket after the copy below is
        // taken.
        job?.cancel()
        try { socket?.close() } catch (_: IOException) { }
        // runBlocking holds the calling thread until the loop has finished, including when stop is
        // called on the main thread.
        runBlocking { job?.join() }
        synchronized(connections) { connections.toList() }.forEach { try { it.close() } catch (_: IOException) { } }
    }

    /**
     * Host and system-assigned port with no trailing slash; request paths are appended to it as
     * /<uid>.<ext>.
     */
    private fun baseUrl(server: ServerSocket) = "http://$hostAddress:${server.localPort}"

    /**
     * One request per connection: the socket closes after the answer, as the Connection: close
     * header that head writes announces.
     */
    private fun serve(connection: Socket) {
        connection.use {
            try {
                // An empty or one-word request line returns without writing anything, and use then
                // closes the socket.
                val request = parse(connection.getInputStream()) ?: return
                val out = connection.getOutputStream().buffered()
                respond(request, out)
                out.flush()
            } catch (_: Exception) {
                // the receiver closed the connection, or the remote source failed
            }
        }
    }

    /**
     * Reading single bytes keeps the stream from consuming anything past the header. Each byte
     * becomes one char, so header text is read as Latin-1. A line ends at LF, with one trailing CR
     * dropped.
     */
    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            // At end of stream a partial line is still returned; null comes only when nothing was
            // read.
            if (b == -1) return if (line.isEmpty()) null else line.toString()
            if (b == '\n'.code) return line.toString().trimEnd('\r')
            line.append(b.toChar())
        }
    }

    private fun parse(input: InputStream): RequestHeader? {
        // At least a method and a path are needed: "GET /42.mp4 HTTP/1.1" splits into three parts.
        val first = readLine(input)?.split(" ")?.takeIf { it.size >= 2 } ?: return null
        val request = RequestHeader()
        request.method = first[0]
        // The query and directories are dropped: "/a/42.mp4?x=1" gives the name "42.mp4".
        val name = first[1].substringBefore('?').substringAfterLast('/')
        // The text before the first dot must be an integer, else uid is 0: "42.mp4" gives 42 and
        // "abc.mp4" gives 0.
        request.uid = name.substringBefore('.').toIntOrNull() ?: 0
        // Only the last extension counts, lowercased, so "42.MP4" is video/mp4 and a name with no
        // dot falls to application/octet-stream.
        request.contentType = when (name.substringAfterLast('.', "").lowercase()) {
            "mp4" -> "video/mp4"
            "mp3" -> "audio/mpeg"
            "jpg" -> "image/jpeg"
            "vtt" -> "text/vtt"
            "mpd" -> "application/dash+xml"
            "m3u8" -> "application/x-mpegURL"
            else -> "application/octet-stream"
        }
        while (true) {
            // The header block ends at the first empty line or at end of stream.
            val line = readLine(input)?.takeIf { it.isNotEmpty() } ?: break
            val colon = line.indexOf(':')
            // Names are lowercased and both sides trimmed, so lookups use "range". A later
            // duplicate overwrites an earlier one, and a line with no colon after its first
            // character is skipped.
            if (colon > 0) request.headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        // Only a bytes=start- or bytes=start-end form is read; "bytes=-500" does not match and
        // hasRange stays false. Example: "bytes=100-" gives start 100 and end -1.
        request.headers["range"]?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }?.let {
            request.hasRange = true
            request.rangeStart = it.groupValues[1].toLong()
            request.rangeEnd = it.groupValues[2].toLongOrNull() ?: -1
        }
        return request
    }

    private fun respond(request: RequestHeader, out: OutputStream) {
        // A StreamDB entry wins over a MediaStore row with the same number.
        val stream = db.findByUid(request.uid)
        if (stream != null) {
            request.mediaType = stream.type
            if (stream.type == 4) {
                // The whole subtitle is fetched and converted in memory so its byte length is
                // known before the headers go out; no Range is sent to the source.
                val vtt = fetch(stream, null).use { toVtt(it.body!!.string()) }.toByteArray()
                return send(out, request, vtt.size.toLong()) { ByteArrayInputStream(vtt) }
            }
            // Types other than 4 are relayed as they arrive, with the client's raw Range header
            // forwarded to the source.
            return proxy(stream, request, out)
        }
        // MediaStore.Files covers images, audio and video alike; the first row gives the file path
        // and its media type, and no row answers 404.
        val row = listener!!.service.contentResolver.query(
            MediaStore.Files.getContentUri("external"), arrayOf("_data", "media_type"),
            "_id = ?", arrayOf(request.uid.toString()), null
        )?.use { if (it.moveToFirst()) it.getString(0) to it.getInt(1) else null }
            ?: return head(out, 404, "text/plain", listOf("Content-Length: 0"))
        val (path, type) = row
        request.mediaType = type
        // Three cases. .vtt converts the file's text. .jpg for a file that is not an image builds
        // a thumbnail, or answers 404 when there is none. Anything else, including .jpg of an
        // image, streams the file itself at its length on disk.
        val bytes = when {
            request.contentType == "text/vtt" -> toVtt(File(path).readText()).toByteArray()
            request.contentType == "image/jpeg" && type != MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ->
                thumbnail(path, type) ?: return head(out, 404, "text/plain", listOf("Content-Length: 0"))
            else -> return send(out, request, File(path).length()) { File(path).inputStream() }
        }
        send(out, request, bytes.size.toLong()) { ByteArrayInputStream(bytes) }
    }

    private fun thumbnail(path: String, type: Int): ByteArray? {
        // Audio uses its embedded picture; every other type reaching here goes to the video
        // thumbnail path.
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
            val retriever = MediaMetadataRetriever()
            // release runs in finally, so the retriever is freed on success and on failure; a file
            // with no picture gives null, and so a 404.
            return try { retriever.setDataSource(path); retriever.embeddedPicture } catch (_: Exception) { null } finally { retriever.release() }
        }
        @Suppress("DEPRECATION")
        val bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND) ?: return null
        // JPEG at quality 90 into memory, because the caller needs the whole array for
        // Content-Length.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    private fun fetch(stream: StreamData, range: String?): Response {
        val builder = Request.Builder().url(stream.path)
        // Stored headers are a JSON object of name to value. Each is set with header(), which
        // replaces a same-named header, so a User-Agent or Range set later takes precedence.
        if (!stream.headers.isNullOrEmpty()) {
            Gson().fromJson<Map<String, String>>(stream.headers, mapType).forEach { (key, value) -> builder.header(key, value) }
        }
        if (!stream.userAgent.isNullOrEmpty()) builder.header("User-Agent", stream.userAgent)
        range?.let { builder.header("Range", it) }
        // execute() blocks the connection's IO thread until the source answers; the callers close
        // the Response through use.
        return client.newCall(builder.build()).execute()
    }

    private fun proxy(stream: StreamData, request: RequestHeader, out: OutputStream) {
        fetch(stream, request.headers["range"]).use {
            // Only these three upstream headers are passed on; Content-Type comes from the
            // request's extension, not from the source.
            val headers = listOf("Content-Length", "Content-Range", "Accept-Ranges").mapNotNull { name -> it.header(name)?.let { v -> "$name: $v" } }
            // The upstream status code is kept. The reason text is head's own for 200, 206, 404
            // and 416 and the source's for any other code.
            head(out, it.code, request.contentType, headers, it.message)
            // A HEAD request gets the headers only.
            if (request.method != "HEAD") it.body?.byteStream()?.copyTo(out)
        }
    }

    /** Sends [length] bytes from [open], or the requested range of them with 206 and Content-Range. */
    private fun send(out: OutputStream, request: RequestHeader, length: Long, open: () -> InputStream) {
        // The full length is recorded on the request before any range is applied.
        request.contentLenght = length
        val start = if (request.hasRange) request.rangeStart else 0L
        // An open end or an end outside start..length-1 becomes the last byte: with length 1000,
        // "bytes=100-" and "bytes=100-5000" both give 100-999.
        val end = if (request.hasRange && request.rangeEnd in start until length) request.rangeEnd else length - 1
        // A start at or past the length answers 416 with the full size and no body; for an empty
        // file any range answers 416.
        if (request.hasRange && start >= length) {
            return head(out, 416, "text/plain", listOf("Content-Range: bytes */$length", "Content-Length: 0"))
        }
        // Example: start 100, end 999 and length 1000 give Content-Length 900 and Content-Range
        // bytes 100-999/1000; with no range it is the whole length.
        val headers = mutableListOf("Accept-Ranges: bytes", "Content-Length: ${end - start + 1}")
        if (request.hasRange) headers.add("Content-Range: bytes $start-$end/$length")
        head(out, if (request.hasRange) 206 else 200, request.contentType, headers)
        if (request.method == "HEAD") return
        open().use { input ->
            var skip = start
            // skip may move fewer bytes than asked, so it loops, and it stops when skip returns 0
            // or less.
            while (skip > 0) skip -= input.skip(skip).takeIf { it > 0 } ?: break
            val buffer = ByteArray(64 * 1024)
            var left = end - start + 1
            while (left > 0) {
                // Each read takes at most 64 KiB or what is left of the range, whichever is
                // smaller, so no byte past end is sent.
                val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                // An early end of input stops the copy.
                if (n < 0) break
                out.write(buffer, 0, n)
                left -= n
            }
        }
    }

    private fun head(out: OutputStream, code: Int, type: String, headers: List<String>, reason: String = "") {
        val text = StringBuilder("HTTP/1.1 $code ")
        // A fixed reason phrase for the four codes this class produces itself; any other code,
        // which only proxy passes, uses the reason it was given.
        text.append(when (code) { 200 -> "OK"; 206 -> "Partial Content"; 404 -> "Not Found"; 416 -> "Range Not Satisfiable"; else -> reason })
        // Every answer allows any origin and says Connection: close.
        text.append("\r\nContent-Type: $type\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n")
        headers.forEach { text.append(it).append("\r\n") }
        // The blank line ends the header block; toByteArray encodes the text as UTF-8.
        out.write(text.append("\r\n").toString().toByteArray())
    }

    /** SubRip to WebVTT, cue by cue (cues with a missing id or time are dropped); WebVTT passes as it is. */
    private fun toVtt(text: String): String {
        // A leading byte-order mark is stripped, and CRLF and lone CR become LF, before any
        // splitting.
        val body = text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        // Text that already starts with WEBVTT after leading whitespace is returned with only that
        // normalising.
        if (body.trimStart().startsWith("WEBVTT")) return body
        val vtt = StringBuilder("WEBVTT\n\n")
        // Cues are split at blank lines, which may hold spaces or tabs.
        for (block in body.trim().split(Regex("\n\\s*\n"))) {
            val lines = block.trim('\n').lines()
            val cue = SubtitleCue()
            // A first line that is not a number gives id 0; hasError then decides whether the cue
            // is kept.
            cue.id = lines[0].trim().toIntOrNull() ?: 0
            lines.getOrNull(1)?.split("-->")?.takeIf { it.size == 2 }?.let {
                // The comma before the milliseconds becomes a dot: "00:00:01,500" becomes
                // "00:00:01.500".
                cue.startTime = it[0].trim().replace(',', '.')
                cue.endTime = it[1].trim().replace(',', '.')
            }
            // Every line after the time line is cue text, kept line by line.
            cue.lines.addAll(lines.drop(2))
            if (cue.hasError()) continue
            vtt.append("${cue.id}\n${cue.startTime} --> ${cue.endTime}\n")
            cue.lines.forEach { vtt.append(it).append('\n') }
            vtt.append('\n')
        }
        return vtt.toString()
    }
}
