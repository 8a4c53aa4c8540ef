/*
 * Gives tests a free port, a way to start a blocking server in the background and wait for it, and
 * single HTTP requests. A request returns its status, body and content type as strings.
 */
package io.github.eldarix.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** HTTP helpers for tests that start a server on a free port. */
public class TestHttp {
    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a port. The socket is closed before return, so another process
        // could take the port before the server binds.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs a blocking server start in a daemon thread and waits until the port accepts. */
    public static void startAndWait(int port, ThrowingRunnable start) throws Exception {
        Thread t = new Thread(() -> {
            try {
                start.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A daemon thread lets the JVM exit while the server still runs.
        t.setDaemon(true);
        t.start();
        waitFor(port);
    }

    public static void waitFor(int port) throws InterruptedException {
        // 100 tries with a 100 ms sleep each give up after about ten seconds.
        for (int i = 0; i < 100; i++) {
            // A connection proves something listens; the socket closes at once.
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("nothing listens on port " + port);
    }

    /** @return {status, body, content type} */
    public static String[] request(String method, String url, String contentType, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        // Content-Type is sent only with a body.
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Sends the request. A status of 400 or more reads the error stream, since getInputStream
        // throws for such statuses, and that stream may be null.
        int status = conn.getResponseCode();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            if (is != null) {
                is.transferTo(bos);
            }
        }
        // The body is decoded as UTF-8 whatever charset the response declares. The content type
        // may be null.
        return new String[] { "" + status, bos.toString(StandardCharsets.UTF_8), conn.getContentType() };
    }

    /**
     * Lets lambdas throw checked exceptions, which Runnable does not allow.
     */
    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
