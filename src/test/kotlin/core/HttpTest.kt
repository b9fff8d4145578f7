/*
 * Tests Http against a local MockWebServer. Requests to a local server go straight there; with the
 * beans.stub property set, other hosts are redirected to it with the host as the first path
 * segment. Set-Cookie headers are exposed, a non-2xx status comes back as a result, and a refused
 * connection throws IOException.
 */
package core

import com.beans.music.core.Http
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException

class HttpTest {
    private fun echoServer() = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Answers 404 for paths ending in /missing; anything else gets a Set-Cookie header and
            // a body echoing method, target and the X-Test header.
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.url.encodedPath.endsWith("/missing")) MockResponse.Builder().code(404).body("nope").build()
                else MockResponse.Builder().addHeader("Set-Cookie", "k=v; Path=/")
                    .body("${request.method} ${request.target} ${request.headers["X-Test"]}").build()
        }
        start()
    }

    @Test
    fun `requests reach a local server directly and other hosts through beans_stub`() = runBlocking {
        val server = echoServer()
        val saved = System.getProperty("beans.stub")
        try {
            val direct = Http.get(server.url("/a?b=1").toString(), mapOf("X-Test" to "h"))
            assertEquals("GET /a?b=1 h", direct.text)
            assertEquals(listOf("k=v; Path=/"), direct.setCookies)

            // From here, requests to other hosts go to this server, with the host as the first
            // path segment and the query still percent-encoded.
            System.setProperty("beans.stub", server.url("/").toString())
            val viaStub = Http.postRaw("https://c.y.qq.com/x/y?q=%E4%B8%AD", "{}", "application/json")
            // No X-Test header was sent, so the echo prints null.
            assertEquals("POST /c.y.qq.com/x/y?q=%E4%B8%AD null", viaStub.text)
            // A non-2xx status is a result, not an exception.
            val missing = Http.get("https://music.163.com/missing")
            assertEquals(404, missing.code)
            assertFalse(missing.ok)
        } finally {
            // Restores the property so other tests keep their stub setting.
            if (saved == null) System.clearProperty("beans.stub") else System.setProperty("beans.stub", saved)
            server.close()
        }
        // A network failure throws.
        assertThrows<IOException> { runBlocking { Http.get(server.url("/gone").toString()) } }
        // JUnit test methods must return void, and assertThrows would otherwise make runBlocking
        // return the exception.
        Unit
    }
}
