/*
 * Runs a small WebDAV server inside an Android service and exposes the app's files directory to
 * network clients. onStartCommand reads a port and calls startServer, which binds a ServerSocket;
 * its accept thread gives each connection its own thread running handle. handle parses the request
 * line and headers, and serve dispatches on the method after mapping the target through resolve,
 * which rejects paths outside the canonical files directory. reply writes every response, while
 * propXml, encode and httpDate build the PROPFIND body and the dates. server and acceptThread are
 * the only shared mutable state, and only the synchronized startServer and stopServer assign them.
 */
package com.talsaza.mathufo.customplugin.nativeutils.webdav

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URLConnection
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Binding returns LocalBinder, so a client in the same process can read service and call this
 * instance directly.
 *
 * Started, it serves filesDir over WebDAV on the port NativeUtilsModule.webDAVServer saved in the
 * "WebDav" SharedPreferences, until onDestroy closes the server socket.
 */
class WebDavAndroidService : Service() {

    /**
     * One binder is created with the service and returned by every onBind call.
     */
    private val binder = LocalBinder()

    // Listening socket and its accept thread; guarded by this.
    private var server: ServerSocket? = null
    private var acceptThread: Thread? = null

    inner class LocalBinder : Binder() {
        val service: WebDavAndroidService
            get() = this@WebDavAndroidService
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    // 返回常量：服务被杀死后，不会重建
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Mode 0 is Context.MODE_PRIVATE. The default -1 means no port was saved, which fails the
        // range check, so the service then runs without listening.
        val port = getSharedPreferences("WebDav", 0).getInt("port", -1)
        if (port in 1..65535) startServer(port)
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        // Closing the socket ends the accept loop; connection threads already running are not
        // tracked and finish on their own.
        stopServer()
        super.onDestroy()
    }

    // Already listening on port: keep it; otherwise (re)bind. A bind failure is logged, not thrown.
    @Synchronized
    private fun startServer(port: Int) {
        // A null server gives null, which never equals port, so the first start always binds.
        if (server?.localPort == port) return
        stopServer()
        val ss = try {
            // Listens on all local interfaces with the default backlog.
            ServerSocket(port)
        } catch (e: IOException) {
            Log.e(TAG, "cannot listen on $port", e)
            return
        }
        server = ss
        // The loop captures ss rather than reading server, so it keeps using its own socket even
        // after server is replaced.
        acceptThread = Thread({
            // accept throws once stopServer closes the socket, which ends the loop
            while (true) {
                val s = try { ss.accept() } catch (e: IOException) { break }
                // Each connection runs on a new thread, so a slow client does not hold up accept.
                Thread { handle(s) }.start()
            }
        }, "WebDav-$port").apply { start() }
    }

    @Synchronized
    private fun stopServer() {
        server?.close()
        // Closing first makes the blocked accept throw, so the join normally returns quickly;
        // after one second the reference is dropped anyway.
        acceptThread?.join(1000)
        server = null
        acceptThread = null
    }

    // One request per connection (Connection: close); a failure just drops the connection.
    private fun handle(s: Socket) {
        try {
            s.use {
                // A read that blocks for 30 s throws SocketTimeoutException, which the catch below
                // turns into a dropped connection.
                s.soTimeout = 30_000
                val inp = s.getInputStream().buffered()
                val out = s.getOutputStream().buffered()
                // A request line such as "GET /docs/a.txt HTTP/1.1" splits into method, target and
                // version; a raw space in the target gives more than three parts and a 400.
                val line = readLine(inp)?.split(' ')
                val headers = HashMap<String, String>()
                while (true) {
                    val h = readLine(inp)?.takeIf { it.isNotEmpty() } ?: break
                    // Lowercased names let lookups such as h["depth"] match any case; a repeated
                    // header keeps its last value, and a line without ':' gets an empty value.
                    headers[h.substringBefore(':').trim().lowercase(Locale.ROOT)] = h.substringAfter(':', "").trim()
                }
                if (line?.size == 3) serve(line[0], line[1], headers, inp, out) else reply(out, "400 Bad Request")
                // Closing the socket does not flush the BufferedOutputStream, so without this
                // flush the buffered response would be lost.
                out.flush()
            }
        } catch (e: Exception) {
            Log.w(TAG, "connection dropped", e)
        }
    }

    private fun serve(method: String, target: String, h: Map<String, String>, inp: InputStream, out: OutputStream) {
        // canonicalFile resolves symlinks and "..", so the prefix checks in resolve and MOVE
        // compare canonical paths on both sides.
        val root = filesDir.canonicalFile
        val f = resolve(root, target) ?: return reply(out, "403 Forbidden")
        // A missing or non-numeric Content-Length counts as 0, so no body is read.
        val length = h["content-length"]?.toLongOrNull() ?: 0L
        if (method != "PUT") copyN(inp, null, length) // drain unused bodies so closing does not reset
        when (method) {
            "OPTIONS" -> reply(out, "200 OK", "DAV: 1,2\r\nAllow: $ALLOW\r\n")
            "PROPFIND" -> {
                if (!f.exists()) return reply(out, "404 Not Found")
                // Depth "0" lists only f; any other value, or no header, adds one level of
                // children sorted by name. listFiles gives null for a plain file, so a file yields
                // only its own entry.
                val children = if (h["depth"] != "0") f.listFiles()?.sortedBy { it.name } else null
                val xml = (listOf(f) + children.orEmpty()).joinToString("",
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n",
                    "</D:multistatus>\n") { propXml(root, it) }
                reply(out, "207 Multi-Status", "Content-Type: application/xml; charset=utf-8\r\n", xml.toByteArray())
            }
            "GET", "HEAD" -> {
                if (!f.isFile) return reply(out, if (f.exists()) "405 Method Not Allowed" else "404 Not Found")
                val type = URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"
                // body = null keeps reply from adding Content-Length: 0, since the real length
                // comes from f.length(); HEAD stops after these headers.
                reply(out, "200 OK", "Content-Type: $type\r\nContent-Length: ${f.length()}\r\n" +
                    "Last-Modified: ${httpDate(f.lastModified())}\r\n", null)
                if (method == "GET") f.inputStream().use { it.copyTo(out) }
            }
            "PUT" -> {
                if (f.isDirectory) return reply(out, "405 Method Not Allowed")
                if (f.parentFile?.isDirectory != true) return reply(out, "409 Conflict")
                // Only bodies framed by Content-Length are read, so chunked uploads are refused.
                if (h.containsKey("transfer-encoding")) return reply(out, "411 Length Required")
                val existed = f.exists()
                // The body replaces f only once all of it has arrived.
                val part = File(f.parentFile, ".${f.name}.part")
                try {
                    // copyN returns the bytes still missing: Content-Length 100 with only 60 sent
                    // leaves 40, which gives a 400.
                    if (FileOutputStream(part).use { copyN(inp, it, length) } > 0) return reply(out, "400 Bad Request")
                    if (!part.renameTo(f)) return reply(out, "500 Internal Server Error")
                } finally {
                    // Runs on every path; after a successful rename the part file is already gone
                    // and the delete does nothing.
                    part.delete()
                }
                reply(out, if (existed) "204 No Content" else "201 Created")
            }
            "DELETE" -> reply(out, when {
                f == root -> "403 Forbidden"
                !f.exists() -> "404 Not Found"
                // deleteRecursively can remove part of a tree before it returns false, which is
                // then reported as 500.
                f.deleteRecursively() -> "204 No Content"
                else -> "500 Internal Server Error"
            })
            "MKCOL" -> reply(out, when {
                f.exists() -> "405 Method Not Allowed"
                // Only one level is created; a missing parent gives 409.
                f.parentFile?.isDirectory != true -> "409 Conflict"
                f.mkdir() -> "201 Created"
                else -> "500 Internal Server Error"
            })
            "MOVE" -> {
                val dest = resolve(root, h["destination"] ?: return reply(out, "400 Bad Request"))
                    ?: return reply(out, "403 Forbidden")
                val existed = dest.exists()
                reply(out, when {
                    !f.exists() -> "404 Not Found"
                    // Refuses moving the root, moving onto the root or onto itself, moving into
                    // its own subtree (/a to /a/b), and moving onto an ancestor, which the
                    // overwrite delete below would wipe out together with f.
                    f == root || dest == root || dest == f || dest.path.startsWith(f.path + File.separator) ||
                        f.path.startsWith(dest.path + File.separator) -> "403 Forbidden"
                    dest.parentFile?.isDirectory != true -> "409 Conflict"
                    // Overwrite defaults to true: a missing header compares null with "F" and
                    // gives false.
                    existed && h["overwrite"].equals("F", ignoreCase = true) -> "412 Precondition Failed"
                    existed && !dest.deleteRecursively() -> "500 Internal Server Error" // overwrite: clear first
                    f.renameTo(dest) -> if (existed) "204 No Content" else "201 Created"
                    else -> "500 Internal Server Error"
                })
            }
            else -> reply(out, "501 Not Implemented", "Allow: $ALLOW\r\n")
        }
    }

    // A body adds Content-Length (none on 204); body = null means headers already carry it.
    private fun reply(out: OutputStream, status: String, headers: String = "", body: ByteArray? = ByteArray(0)) {
        val len = if (body != null && !status.startsWith("204")) "Content-Length: ${body.size}\r\n" else ""
        out.write("HTTP/1.1 $status\r\n$headers${len}Connection: close\r\n\r\n".toByteArray())
        body?.let { out.write(it) }
    }

    /**
     * Builds one response entry whose href is relative to root: root/docs/a b.txt gives
     * "/docs/a%20b.txt", directories get a trailing slash, and root itself gives "/".
     */
    private fun propXml(root: File, f: File): String {
        val rel = f.path.removePrefix(root.path).replace(File.separatorChar, '/')
        val type = if (f.isDirectory) "<D:resourcetype><D:collection/></D:resourcetype>"
            else "<D:resourcetype/><D:getcontentlength>${f.length()}</D:getcontentlength>"
        return "<D:response><D:href>${encode(if (f.isDirectory) "$rel/" else rel)}</D:href><D:propstat><D:prop>" +
            "<D:displayname>${f.name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</D:displayname>" +
            "$type<D:getlastmodified>${httpDate(f.lastModified())}</D:getlastmodified>" +
            "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n"
    }

    // Request path or URL (Destination) to a file under root; null when it escapes root or is malformed.
    private fun resolve(root: File, target: String): File? = runCatching {
        // Query and fragment are cut before decoding, so a literal '?' in a name has to arrive as
        // %3F.
        var p = target.substringBefore('?').substringBefore('#')
        if (p.contains("://")) p = "/" + p.substringAfter("://").substringAfter('/', "")
        // Path-safe percent-decoding: '+' stays '+' (URLDecoder alone would make it a space).
        val f = File(root, URLDecoder.decode(p.replace("+", "%2B"), "UTF-8")).canonicalFile
        // Adding the separator keeps a sibling such as "files2" from passing as a child of
        // "files"; "/../x" canonicalizes outside root and is rejected.
        if (f == root || f.path.startsWith(root.path + File.separator)) f else null
    }.getOrNull()

    // Percent-encodes every UTF-8 byte except unreserved characters and '/'.
    private fun encode(path: String) = buildString {
        // Encodes byte by byte in UTF-8, so "é" becomes %C3%A9.
        for (byte in path.toByteArray()) {
            val c = (byte.toInt() and 0xff).toChar()
            // isLetterOrDigit also accepts non-ASCII letters, so the check below 0x80 keeps every
            // high byte encoded.
            if (c < '\u0080' && (c.isLetterOrDigit() || c in "/-._~")) append(c) else append("%%%02X".format(c.code))
        }
    }

    // Header line without CRLF; null at end of stream or past 8 KB.
    private fun readLine(inp: InputStream): String? {
        val b = ByteArrayOutputStream()
        // The cap bounds memory per line; an overlong line returns null, which ends the header
        // loop or turns the request line into a 400.
        while (b.size() < 8192) {
            val c = inp.read()
            if (c < 0 && b.size() == 0) return null
            // Bytes are decoded only once the whole line has arrived, so multibyte characters are
            // never split; a bare LF also ends a line, and trimEnd drops the CR of CRLF.
            if (c < 0 || c == '\n'.code) return b.toString("UTF-8").trimEnd('\r')
            b.write(c)
        }
        return null
    }

    // Copies up to n bytes (fewer at end of stream) into out, or discards them when out is null;
    // returns how many of the n never came.
    private fun copyN(inp: InputStream, out: OutputStream?, n: Long): Long {
        val buf = ByteArray(8192)
        var left = n
        while (left > 0) {
            // Never reads past the body: n = 10000 reads 8192 and then 1808.
            val r = inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (r < 0) break
            out?.write(buf, 0, r)
            left -= r
        }
        return left
    }

    /**
     * Each call makes its own formatter because SimpleDateFormat is not thread-safe and every
     * connection has its own thread; Locale.US keeps day and month names in English.
     */
    private fun httpDate(t: Long): String = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date(t))

    companion object {
        private const val TAG = "WebDavAndroidService"
        // Sent in OPTIONS replies and in 501 replies.
        private const val ALLOW = "OPTIONS, PROPFIND, GET, HEAD, PUT, DELETE, MKCOL, MOVE"
    }
}
