/*
 * An in-process JDK HttpServer on loopback plays the far side for HttpHelper. /echo replies with a
 * pipe-separated line of the method and URI, the Referer, X-Requested-With and X-CSRF-TOKEN
 * headers, and the request body, followed by a fixed non-ASCII word that checks UTF-8 decoding.
 * /missing answers 404. Each assertion compares that echo with the request a helper method should
 * have built.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {
    private HttpServer server;
    private String base;

    /**
     * Echoes what it received: method, URI, the headers the helper sets, then the request body.
     */
    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port, so base is built from the bound address after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[1024];
                // The request body is read to the end before the reply, so the form body can be
                // echoed.
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            }
            // getFirst returns null for an absent header, and concatenation prints it as "null"; a
            // "null" field therefore means the helper sent no such header.
            String reply = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + "|" + exchange.getRequestHeaders().getFirst("Referer")
                    + "|" + exchange.getRequestHeaders().getFirst("X-Requested-With")
                    + "|" + exchange.getRequestHeaders().getFirst("X-CSRF-TOKEN")
                    + "|" + body.toString("UTF-8") + "|Tập";
            // The content length counts UTF-8 bytes, not chars, because the trailing word has
            // non-ASCII letters.
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getsReturnTheBodyOrNull() {
        HttpHelper http = HttpHelper.getInstance();
        // A null referer sends no Referer header, and a GET carries an empty body between its
        // pipes.
        assertEquals("GET /echo|null|null|null||Tập", http.getResponse(base + "/echo", null));
        assertEquals("GET /echo|" + base + "/p|null|null||Tập", http.getResponse(base + "/echo", base + "/p"));
        // getAjax differs from getResponse only in adding X-Requested-With.
        assertEquals("GET /echo|" + base + "/p|XMLHttpRequest|null||Tập", http.getAjax(base + "/echo", base + "/p"));
        assertNull(http.getResponse(base + "/missing", null));
        // With the server stopped, the connection fails and getResponse still returns null instead
        // of throwing.
        server.stop(0);
        assertNull(http.getResponse(base + "/echo", null));
    }

    @Test
    public void postsSendTheirFormFields() {
        HttpHelper http = HttpHelper.getInstance();
        // The value is form-encoded under the given field name: "ep-1 a" becomes "ep-1+a".
        assertEquals("POST /echo|null|null|null|anivnid=ep-1+a|Tập", http.postFormField(base + "/echo", "ep-1 a", "anivnid"));
        // The token goes into X-CSRF-TOKEN, id and episode into the form body, and the last
        // argument into Referer.
        assertEquals("POST /echo|" + base + "/w|XMLHttpRequest|tok|id=12&ep=3|Tập",
                http.postPlayerRequest(base + "/echo", "tok", "12", "3", base + "/w"));
        assertEquals("POST /echo|" + base + "/a|XMLHttpRequest|tok|cat=week&page=1|Tập",
                http.postRankingPage(base + "/echo", "tok", "week", "1", base + "/a"));
        // getSources is a GET that carries id and ep as the query string.
        assertEquals("GET /echo?id=7&ep=2|null|null|null||Tập", http.getSources(base + "/echo", "7", "2"));
    }
}
