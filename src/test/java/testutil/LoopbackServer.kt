package testutil

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** A one-request loopback server answering [body]; [seen] gets the request's lines. Returns its base URL. */
fun remote(body: String, seen: MutableList<String>): String {
    val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
    thread {
        server.use { it.accept().use { c ->
            val reader = c.getInputStream().bufferedReader()
            // Records header lines until the first blank line or the end of the stream. Any
            // request body is left unread.
            while (true) seen.add(reader.readLine()?.takeIf { l -> l.isNotEmpty() } ?: break)
            // Sends no Content-Type header, so only the status, length and body are returned.
            c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray())
        } }
    }
    return "http://127.0.0.1:${server.localPort}"
}
