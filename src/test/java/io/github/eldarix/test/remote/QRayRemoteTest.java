package io.github.eldarix.test.remote;

import io.github.eldarix.demos.QRayServer;
import io.github.eldarix.qray.runtime.Remotable;
import io.github.eldarix.qray.runtime.Remotype;
import io.github.eldarix.testing.Grouper;
import io.github.eldarix.testing.QRayTestBase;
import io.github.eldarix.testing.RemoteTestBase;
import io.github.eldarix.utils.TestHttp;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Its package matches the default remote pattern, so its methods run on a QRay server started here.
 */
public class QRayRemoteTest extends QRayTestBase {
    static String oldExtraProps;

    /** Sets extraProps (null clears it) and reloads the client config; returns the old value. */
    public static String useExtraProps(String props) {
        String old = System.getProperty("extraProps");
        if (props == null) {
            System.clearProperty("extraProps");
        } else {
            System.setProperty("extraProps", props);
        }
        Grouper.initRemote(RemoteTestBase.class);
        return old;
    }

    /** Starts a QRay server on a free port and points the client at it. */
    public static int startServer(String extraProps) throws Exception {
        int port = TestHttp.freePort();
        QRayServer.startQRayServer(port);
        TestHttp.waitFor(port);
        oldExtraProps = useExtraProps(";qrayServer=http://localhost:" + port + extraProps);
        return port;
    }

    public static void stopServer() {
        QRayServer.stopQRayServer();
        useExtraProps(oldExtraProps);
    }

    @BeforeAll
    static void start() throws Exception {
        startServer(";greeting=hello from client");
    }

    @AfterAll
    static void stop() {
        stopServer();
    }

    @AfterEach
    void outputCameBack(TestInfo info) {
        String log = clearLog();
        assertTrue(log != null && log.contains("ran " + info.getTestMethod().get().getName()), log);
    }

    @Test
    public void runsOnServerWithClientConfig() {
        assertTrue(isRemoteMode());
        assertEquals("hello from client", getConfig("greeting"));
        output("ran runsOnServerWithClientConfig");
    }

    @Test
    @Remotable(type = Remotype.LOCAL)
    public void localMethodRunsHere() {
        assertFalse(isRemoteMode());
        assertEquals("hello from client", getConfig("greeting"));
        output("ran localMethodRunsHere");
    }

    /** Not a test: run by QRayRunnerTest through /q. */
    public void failsOnServer() {
        output("about to fail");
        throw new IllegalStateException("boom on server");
    }
}
