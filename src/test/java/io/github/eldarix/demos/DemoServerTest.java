/*
 * End-to-end tests that start the demo web server on a free port, post expressions the way the
 * page's buttons do, and check the text and JSON views it returns. All tests share the one server,
 * started before them and stopped after them.
 */
package io.github.eldarix.demos;

import io.github.eldarix.utils.SimpleWebServer;
import io.github.eldarix.utils.TestHttp;
import io.github.eldarix.utils.WebServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DemoServerTest {
    static String base;

    @BeforeAll
    static void start() throws Exception {
        int port = TestHttp.freePort();
        base = "http://localhost:" + port;
        // The server runs under the name demo.test, the same name stop() passes to stopAll.
        TestHttp.startAndWait(port, () -> SimpleWebServer.run("demo.test", port, false, DemoServer.class));
    }

    @AfterAll
    static void stop() {
        WebServer.stopAll("demo.test");
    }

    /** Posts expr as the page's buttons do. */
    static String[] post(String path, String expr) throws Exception {
        // The expression is URL-encoded as form field expr, so characters such as & and newlines
        // reach the server intact.
        return TestHttp.request("POST", base + path, "application/x-www-form-urlencoded; charset=UTF-8",
                "expr=" + URLEncoder.encode(expr, StandardCharsets.UTF_8));
    }

    @Test
    void pageAndExpressionViews() throws Exception {
        String[] page = TestHttp.request("GET", base + "/index.html", null, null);
        // In the returned array, index 0 is the status, 1 the body and 2 the content type.
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("id=theexpr"));
        assertEquals("text/html; charset=utf-8", page[2]);
        // For a & b the expand view puts the operator on its own line above its two operands, then
        // ends with a blank line.
        assertEquals("  &\na   b\n\n", post("/api/expand", "a & b")[1]);
        String tree = post("/api/tree", "x: a & b\ny: !a")[1];
        assertTrue(tree.startsWith("{ \"nodes\": [{ \"id\":1,\"label\":\"a\""), tree);
        assertTrue(tree.contains("\"edges\": [{\"from\":"), tree);
    }

    @Test
    void parseThenShowAProcess() throws Exception {
        String dsl = "src : kafka\nkeep : filter\nsink : redis\nflow : process {\n execute = src -> keep -> sink\n}\n";
        // Parsing answers with the name of the process it found, here flow.
        assertEquals("flow", post("/api/parse", dsl)[1]);
        String shown = post("/api/show", "flow")[1];
        assertTrue(shown.contains("\"label\":\"keep\""), shown);
        assertTrue(shown.contains("{\"from\":1, \"to\" :2"), shown);
        // An unknown process name is answered with status 500.
        assertEquals("500", post("/api/show", "nowhere")[0]);
        // Parsing again replaces flow with a single-step process, whose graph then has no edges.
        post("/api/parse", "src : kafka\nflow : process {\n execute = src\n}\n");
        assertTrue(post("/api/show", "flow")[1].endsWith("\"edges\": []}"));
    }
}
