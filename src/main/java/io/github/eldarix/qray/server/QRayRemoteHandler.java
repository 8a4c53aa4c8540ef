/*
 * Client half of the qray protocol: posts one packed request to the server's /q path and turns the
 * packed reply into a QResponse. The request body and the reply are UTF-8 text in the
 * QRUtils._pack format.
 */
package io.github.eldarix.qray.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 客户端：把请求发到 qray 服务的 /q。
 */
public class QRayRemoteHandler {
    /**
     * @param server 服务地址，如 http://localhost:8080
     */
    public QResponse send(String server, QRequest request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(server + "/q").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        try (OutputStream os = conn.getOutputStream()) {
            // The body holds two items, script first and the properties text second, the same
            // order QRayRunnerTest posts.
            os.write(QRUtils._pack(new String[] { request.getScript(), request.getProperties() })
                    .getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        // A non-200 reply is raised as IOException before the body is read.
        if (code != 200) {
            throw new IOException("qray server " + server + " answered http " + code);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream is = conn.getInputStream()) {
            is.transferTo(bos);
        }
        String[] arr = QRUtils._unpack(new String(bos.toByteArray(), StandardCharsets.UTF_8));
        QResponse resp = new QResponse();
        // Reply items come in a fixed order: status, result, output, exception, error; a reply
        // with fewer than five items throws ArrayIndexOutOfBoundsException.
        resp.setStatus(Integer.parseInt(arr[0]));
        resp.setResult(arr[1]);
        resp.setOutput(arr[2]);
        resp.setException(arr[3]);
        resp.setError(arr[4]);
        return resp;
    }
}
