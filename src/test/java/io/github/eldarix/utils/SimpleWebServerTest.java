/*
 * Starts SimpleWebServer once for the class with Api routed by @WebMap. The tests check JSON body
 * binding on POST, a query parameter bound to a String argument, classpath static files with their
 * content type, and a 404. The name "simple.test" links run with stopAll.
 */
package io.github.eldarix.utils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SimpleWebServerTest {
    public static class Order {
        String name;
        int qty;
    }

    @WebMap("/api")
    public static class Api {
        /**
         * The class path /api and the method path form /api/double, which accepts POST only.
         */
        @WebMap(value = "/double", methods = { "POST" })
        public Order doubled(Order order) {
            // The posted qty of 3 comes back as 6.
            order.qty *= 2;
            return order;
        }

        @WebMap("hello")
        public String hello(String name) {
            return "hello " + name;
        }
    }

    static String base;

    @BeforeAll
    static void start() throws Exception {
        int port = TestHttp.freePort();
        base = "http://localhost:" + port;
        // run blocks, so startAndWait runs it on a daemon thread and returns once the port
        // accepts.
        TestHttp.startAndWait(port, () -> SimpleWebServer.run("simple.test", port, true, Api.class));
    }

    @AfterAll
    static void stop() {
        WebServer.stopAll("simple.test");
    }

    @Test
    void jsonPayloadAndResult() throws Exception {
        String[] r = TestHttp.request("POST", base + "/api/double", "application/json", "{\"name\":\"pen\",\"qty\":3}");
        assertEquals("200", r[0]);
        assertEquals("{\"name\":\"pen\",\"qty\":6}", r[1]);
        assertEquals("hello bob", TestHttp.request("GET", base + "/api/hello?name=bob", null, null)[1]);
    }

    @Test
    void staticFilesFromClasspath() throws Exception {
        String[] r = TestHttp.request("GET", base + "/hello.html", null, null);
        assertEquals("200", r[0]);
        assertTrue(r[1].contains("hello static"));
        assertEquals("text/html", r[2]);
        assertEquals("404", TestHttp.request("GET", base + "/css/none.css", null, null)[0]);
    }
}
