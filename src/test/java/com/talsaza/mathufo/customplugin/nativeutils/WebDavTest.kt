/*
 * Exercises the WebDAV service over real loopback sockets. One test starts it through
 * NativeUtilsModule as the app does; the other starts WebDavAndroidService directly. The module
 * stores the port in the WebDav shared preferences and requests the service. Robolectric only
 * records startService, so the test builds the service from the recorded intent, and the service
 * reads its port from the preferences. Requests go through dav as raw HTTP/1.1, and the server's
 * root maps to the app's filesDir.
 */
package com.talsaza.mathufo.customplugin.nativeutils

import androidx.appcompat.app.AppCompatActivity
import com.talsaza.mathufo.Host
import com.talsaza.mathufo.Result
import com.talsaza.mathufo.customplugin.nativeutils.webdav.WebDavAndroidService
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class WebDavTest {
    @get:Rule val host = Host()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Binding port 0 lets the system pick a free port, and closing the socket at once frees it for
     * the service to bind, so no test hardcodes a port.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }
    /**
     * True only when the connection is refused, which shows nothing is listening. A successful
     * connect or any other error gives false.
     */
    private fun closed(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.exceptionOrNull() is ConnectException

    /** One request on a raw socket (HttpURLConnection refuses PROPFIND, MKCOL, MOVE): status to body. */
    private fun dav(port: Int, method: String, path: String, body: String = "", vararg headers: String) =
        Socket("127.0.0.1", port).use { s ->
            s.soTimeout = 5000
            // Content-Length counts the body's UTF-8 bytes, not its characters. It is always sent,
            // as 0 for an empty body.
            s.getOutputStream().write(("$method $path HTTP/1.1\r\nHost: 127.0.0.1:$port\r\n" + headers.joinToString("") { "$it\r\n" } +
                "Content-Length: ${body.toByteArray().size}\r\n\r\n$body").toByteArray())
            val reply = s.getInputStream().readBytes().toString(Charsets.UTF_8)
            // The status code starts at index 9 of a status line such as HTTP/1.1 207
            // Multi-Status, so substring(9, 12) yields 207. The body is everything after the first
            // blank line.
            reply.substring(9, 12).toInt() to reply.substringAfter("\r\n\r\n")
        }

    @Test fun serverRoundTripThroughModule() {
        host.resume(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get())
        val utils = host.module<NativeUtilsModule>("NativeUtilsModule")
        val port = freePort()
        // The Result serves as the promise. Resolving true means the start was requested, and the
        // chosen port is persisted to the preferences checked next.
        assertEquals(true, Result().also { call(utils, "webDAVServer", port, true, it) }.value)
        assertEquals(port, app.getSharedPreferences("WebDav", 0).getInt("port", -1))
        // The host's part: run the service that startService recorded.
        val service = Robolectric.buildService(WebDavAndroidService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

        // The space travels percent-encoded in the request path, and PROPFIND reports the href in
        // the same encoded form.
        assertEquals(201, dav(port, "PUT", "/notes%20a.txt", "hello").first)
        // Depth 1 lists the root with its direct children and answers 207 Multi-Status.
        val list = dav(port, "PROPFIND", "/", "", "Depth: 1")
        assertTrue(list.toString(), list.first == 207 && "<D:href>/notes%20a.txt</D:href>" in list.second)
        assertEquals(200 to "hello", dav(port, "GET", "/notes%20a.txt"))
        assertEquals(201, dav(port, "MKCOL", "/box").first)
        // Destination is an absolute URL here; the second test shows that a bare path is accepted
        // as well.
        assertEquals(201, dav(port, "MOVE", "/notes%20a.txt", "", "Destination: http://127.0.0.1:$port/box/b.txt").first)
        assertEquals("hello", File(app.filesDir, "box/b.txt").readText())
        // DELETE on a collection removes it along with its contents, including the moved b.txt.
        assertEquals(204, dav(port, "DELETE", "/box").first)
        assertFalse(File(app.filesDir, "box").exists())

        // Robolectric records stopService without destroying the service, so the test destroys it
        // itself before checking that the port is closed.
        call(utils, "webDAVServer", port, false, Result())
        assertEquals(WebDavAndroidService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertTrue(closed(port))
    }

    @Test fun refusalsDepthZeroOverwriteAndNewPort() {
        var port = freePort()
        app.getSharedPreferences("WebDav", 0).edit().putInt("port", port).commit()
        val service = Robolectric.buildService(WebDavAndroidService::class.java).create().startCommand(0, 1)
        File(app.filesDir, "d").mkdir()
        File(app.filesDir, "d/x").writeText("x")
        File(app.filesDir, "y").writeText("y")
        // Each request is refused for its own reason, matched in order: missing file 404; GET on a
        // directory 405; PUT into a missing parent 409; a path escaping the root 403; deleting the
        // root 403; MKCOL on an existing name 405; MOVE onto an existing file with Overwrite F
        // 412; moving a directory into itself 403; an unknown method 501; moving a file onto a
        // directory 403.
        val refusals = listOf(dav(port, "GET", "/missing"), dav(port, "GET", "/d"), dav(port, "PUT", "/no/such", "z"),
            dav(port, "GET", "/../secret"), dav(port, "DELETE", "/"), dav(port, "MKCOL", "/d"),
            dav(port, "MOVE", "/y", "", "Destination: /d/x", "Overwrite: F"), dav(port, "MOVE", "/d", "", "Destination: /d/in"),
            dav(port, "PATCH", "/d"), dav(port, "MOVE", "/d/x", "", "Destination: /d"))
        assertEquals(listOf(404, 405, 409, 403, 403, 405, 412, 403, 501, 403), refusals.map { it.first })
        // Content-Length promises 10 bytes, but only 4 arrive before the client shuts its output.
        // The server answers 400, and y keeps its old content.
        val cut = Socket("127.0.0.1", port).use { s -> // the client goes away halfway through its upload
            s.getOutputStream().write("PUT /y HTTP/1.1\r\nContent-Length: 10\r\n\r\nhalf".toByteArray())
            s.shutdownOutput()
            s.getInputStream().readBytes().toString(Charsets.UTF_8).substring(9, 12).toInt()
        }
        assertEquals(400 to "y", cut to File(app.filesDir, "y").readText())
        // With no Overwrite header, the move replaces the existing d/x and answers 204 because the
        // target already existed.
        assertEquals(204, dav(port, "MOVE", "/y", "", "Destination: /d/x").first)
        assertEquals("y", File(app.filesDir, "d/x").readText())
        // Depth 0 returns only the collection itself. Splitting on the response tag gives one more
        // piece than there are responses, so size minus 1 is 1.
        assertEquals(1, dav(port, "PROPFIND", "/d", "", "Depth: 0").second.split("<D:response>").size - 1)

        val old = port
        port = freePort()
        app.getSharedPreferences("WebDav", 0).edit().putInt("port", port).commit()
        // A second start command, with a new port in the preferences, moves the server: it answers
        // on the new port and the old port is closed.
        service.startCommand(0, 2)
        assertEquals(207, dav(port, "PROPFIND", "/", "", "Depth: 0").first)
        assertTrue(closed(old))
        service.destroy()
    }
}
