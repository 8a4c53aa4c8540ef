/*
 * Tests WebServer end to end over real HTTP. Before all tests, two servers start on free ports:
 * one with path filters, a pattern handler, an exact handler and a fixed response, and one that
 * only answers /ping. Both are stopped after all tests. The tests check handler precedence, filter
 * effects, fixed responses, 404, the built-in shutdown path and stopAll by identifier pattern.
 */
package io.github.eldarix.utils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WebServerTest {
    static WebServer one;
    static WebServer two;
    static int port1;
    static int port2;

    /**
     * Builds a handler whose body is text followed by the value passed as the last argument at
     * registration, so reply("exact:") registered with "e" yields "exact:e".
     */
    static WebFunc reply(String text) {
        return (load, uo) -> {
            load.data = text + uo;
            return load;
        };
    }

    @BeforeAll
    static void start() throws Exception {
        one = new WebServer("web.main");
        one.addPathPostFilter("/item/**", (load, uo) -> {
            load.data = load.data + "+post";
            return load;
        }, null);
        one.addPathPreFilter("/item/**", (load, uo) -> {
            // Headers are added as a name followed by its value, which is why the test reads X-Pre
            // as "seen".
            load.headers.add("X-Pre");
            load.headers.add("seen");
            return load;
        }, null);
        one.addPathHandler("/item/*", reply("pattern:"), "p");
        one.addPathHandler("/item/1", reply("exact:"), "e");
        one.addPathResponse("/fixed", new String[] { "X-Fixed", "yes" }, "fixed body", 201);
        port1 = TestHttp.freePort();
        one.start(port1);
        two = new WebServer("web.other");
        two.addPathResponse("/ping", null, "pong", 200);
        port2 = TestHttp.freePort();
        two.start(port2);
    }

    @AfterAll
    static void stop() {
        one.stop();
        two.stop();
    }

    static String get(int port, String path) throws Exception {
        // As the asserts show, the joined parts are status, body and content type, e.g.
        // "200|pong|text/plain".
        return String.join("|", TestHttp.request("GET", "http://localhost:" + port + path, null, null));
    }

    @Test
    void exactBeatsPatternAndFiltersWrapTheHandler() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port1 + "/item/1").openConnection();
        assertEquals(200, conn.getResponseCode());
        assertEquals("seen", conn.getHeaderField("X-Pre"));
        assertArrayEquals("exact:e+post".getBytes(), conn.getInputStream().readAllBytes());
        // /item/2 matches only the pattern, giving "pattern:p", and the post filter then appends
        // "+post".
        assertEquals("200|pattern:p+post|text/plain", get(port1, "/item/2"));
    }

    @Test
    void fixedResponseAndNotFound() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port1 + "/fixed").openConnection();
        assertEquals(201, conn.getResponseCode());
        assertEquals("yes", conn.getHeaderField("X-Fixed"));
        assertTrue(get(port1, "/nothing/here").startsWith("404|404 not found"));
    }

    @Test
    void shutdownAndStopAllByIdentifier() throws Exception {
        WebServer three = new WebServer("web.test.three");
        three.addPathResponse("/ping", null, "pong", 200);
        int port3 = TestHttp.freePort();
        three.start(port3);
        // /_shutdown is not registered on this server, so the server answers it by itself.
        assertEquals("200|shutdown server is in progress now!|text/plain", get(port3, "/_shutdown"));
        // the flag is set just after the answer is written
        for (int i = 0; i < 50 && three.hasStarted(); i++) {
            Thread.sleep(20);
        }
        // The polling above waits at most 50 × 20 ms, about one second, before this check.
        assertFalse(three.hasStarted());
        WebServer.stopAll("web.test.*");
        // The pattern matches "web.test.three", so port3 stops serving, while "web.other" does not
        // match and keeps answering.
        assertThrows(Exception.class, () -> get(port3, "/ping"));
        assertEquals("200|pong|text/plain", get(port2, "/ping"));
    }
}
