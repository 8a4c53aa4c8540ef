/*
 * Exercises the qray server endpoint directly with packed requests and through RemoteRunner. A
 * throwing test must give status 1, and a script that can't be resolved must give status 2.
 */
package io.github.eldarix.demos;

import io.github.eldarix.qray.server.QRUtils;
import io.github.eldarix.qray.server.RemoteRunner;
import io.github.eldarix.test.remote.QRayRemoteTest;
import io.github.eldarix.utils.TestHttp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QRayRunnerTest {
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // Starts a qray server and keeps its port for the /q posts.
        port = QRayRemoteTest.startServer("");
    }

    @AfterAll
    static void stop() {
        QRayRemoteTest.stopServer();
    }

    static String[] post(String script) throws IOException {
        String[] resp = TestHttp.request("POST", "http://localhost:" + port + "/q", "text/plain",
                QRUtils._pack(new String[] { script, "a=1\n" }));
        assertEquals("200", resp[0]);
        // Reply items are status, result, output, exception and error, in the order
        // QRayRemoteHandler reads them.
        return QRUtils._unpack(resp[1]);
    }

    @Test
    void throwingMethodGivesStatusOneWithItsStackAndOutput() throws Exception {
        String[] r = post(QRayRemoteTest.class.getName() + "#failsOnServer");
        assertEquals("1", r[0]);
        // Output written before the throw still comes back, since QRayRunner reads it after a
        // failure too.
        assertTrue(r[2].contains("about to fail"));
        assertTrue(r[3].contains("IllegalStateException: boom on server"), r[3]);
        // Through RemoteRunner, status 1 surfaces as an exception whose message carries the remote
        // stack.
        Exception e = assertThrows(Exception.class, () -> new RemoteRunner().run(new QRayRemoteTest(),
                QRayRemoteTest.class.getMethod("failsOnServer")));
        assertTrue(e.getMessage().contains("boom on server"));
    }

    @Test
    void unknownClassMethodOrScriptGivesStatusTwo() throws Exception {
        // Covers an unknown class, an unknown method, a class that is not a Remoto and a script
        // without '#'.
        for (String script : new String[] { "no.such.Test#run", QRayRemoteTest.class.getName() + "#noSuchMethod",
                "String#length", "no-method" }) {
            String[] r = post(script);
            assertEquals("2", r[0], script);
            // No result is set when a request is rejected, so it is packed as '-' and unpacks as
            // null.
            assertNull(r[1]);
            assertTrue(r[4].length() > 0);
        }
        // output takes a String parameter, so the server's no-argument getMethod fails, status 2
        // comes back and RemoteRunner throws IOException.
        assertThrows(IOException.class, () -> new RemoteRunner().run(new QRayRemoteTest(),
                QRayRemoteTest.class.getMethod("output", String.class)));
    }
}
