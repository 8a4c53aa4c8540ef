/*
 * Holds process-wide static settings for remote runs: the debug flag and the handler that sends
 * requests to a server.
 */
package io.github.eldarix.qray.conf;

import io.github.eldarix.qray.server.QRayRemoteHandler;

/**
 * qray全局配置。
 */
public class Config {
    /** 调试模式：远程调用只输出请求，不发送。 */
    public static boolean debugMode = false;

    /**
     * Null until setRemoteHandler is called; RemoteRunner calls send on it whenever debugMode is
     * off.
     */
    private static QRayRemoteHandler remoteHandler = null;

    public static void setRemoteHandler(QRayRemoteHandler handler) {
        remoteHandler = handler;
    }

    public static QRayRemoteHandler getRemoteHandler() {
        return remoteHandler;
    }
}
