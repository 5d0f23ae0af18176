/*
 * Gives the tests a local HTTP server and a JUnit base class that points the app at it. Each
 * ServerTest instance starts its own TestServer. Before each test it waits for the app's
 * domainJob, then clears DomainManager's prefs and stores the server URL as content_domain, and
 * after the test the server is stopped. Tests fill pages through server[path] = html and read
 * requests to see what was asked.
 */
package code.name.tingzaobaocom.network

import code.name.tingzaobaocom.App
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Serves pages by path and query, else by path, on a free local port (404 otherwise) and logs each
// path and query asked for.
class TestServer : AutoCloseable {
    val pages = ConcurrentHashMap<String, ByteArray>()
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests += ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
            val body = pages[ex.requestURI.toString()] ?: pages[ex.requestURI.path]
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            // HttpServer takes -1 to mean no body and 0 to mean a chunked body of unknown length,
            // so an empty page is sent with -1.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong()?.takeIf { it > 0 } ?: -1)
            ex.responseBody.use { out -> body?.let { out.write(it) } }
        }
        start()
    }
    val url = "http://127.0.0.1:${http.address.port}"

    operator fun set(path: String, html: String) { pages[path] = html.toByteArray() }

    override fun close() = http.stop(0)
}

// A Robolectric test whose content domain is a fresh TestServer.
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    val server = TestServer()
    val app get() = App.instance!!

    @Before fun pointDomainAtServer() {
        runBlocking { app.domainJob.join() }
        AppConfig.getInstance(app)
        DomainManager.prefs.edit().clear().putString("content_domain", server.url).commit()
    }

    @After fun stopServer() = server.close()
}
