/*
 * Exposes a QRay script runner over HTTP. A POST to /q carries a packed script and properties, and
 * the reply packs status, result, output, exception and error in that order. The server can run
 * blocking from main or on a daemon thread, and it is stopped by name pattern.
 */
package io.github.eldarix.demos;

import io.github.eldarix.qray.server.QRUtils;
import io.github.eldarix.qray.server.QRayRunner;
import io.github.eldarix.qray.server.QRequest;
import io.github.eldarix.qray.server.QResponse;
import io.github.eldarix.utils.SimpleWebServer;
import io.github.eldarix.utils.WebLoad;
import io.github.eldarix.utils.WebMap;
import io.github.eldarix.utils.WebServer;

import java.io.IOException;

public class QRayServer {

	@WebMap(value = "/")
	public static class QHandler {
		@WebMap(value = "/q", methods = { "POST" })
		public String handleRequest(WebLoad load) {
			QRequest request = new QRequest();
			String[] arr = QRUtils._unpack(load.req_data);
			QResponse resp = new QResponse();
			try {
				request.setScript(arr[0]);
				request.setProperties(arr[1]);
				QRayRunner.runQRayRequest(request, resp);
			} catch (IOException e) {
				resp.setError("test execution error: " + e.getMessage());
				// An IOException from setting up or running the request is reported as status 3,
				// with its message in the error field.
				resp.setStatus(3);
			}
			return QRUtils._pack(new String[] { "" + resp.getStatus(), resp.getResult(), resp.getOutput(),
					resp.getException(), resp.getError() });
		}
	}

	public static void startQRayServer(int port) {
		System.out.println("start testing!!");
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					SimpleWebServer.run("qray.server", port, false, QHandler.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Daemon, so this server does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	public static void stopQRayServer() {
		WebServer.stopAll("qray.*");
	}

	public static void main(String[] args) throws Exception {
		SimpleWebServer.run("qray.server", 8080, false, QHandler.class);
		System.exit(0);
	}
}
