/*
 * Base class for test objects that run either locally or on a qray server. The server creates a
 * new instance and binds the request's properties to it, and that binding alone switches the
 * instance to remote mode. Subclasses supply the lifecycle callbacks and the pack, compression and
 * output methods that RemoteRunner on the client and QRayRunner on the server call around the
 * test.
 */
package io.github.eldarix.qray.runtime;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * 远程测试对象：客户端发起，服务端用请求的属性绑定一个新实例后运行。
 */
public abstract class Remoto {
    /** 服务端绑定的变量，为null时是本地模式。 */
    private Properties bindVars = null;

    /** 服务端：绑定请求的属性，此后为远程模式。 */
    public void bindVars(Properties vars) {
        bindVars = vars;
    }

    public boolean isRemoteMode() {
        return bindVars != null;
    }

    public String getBindVar(String name) {
        // Gives null for a null name or in local mode, so callers need no separate isRemoteMode
        // check.
        return bindVars == null || name == null ? null : bindVars.getProperty(name);
    }

    /** 远程模式下为绑定的非空 _provider，否则为null。 */
    public String getProvider() {
        String p = getBindVar("_provider");
        // An empty _provider counts as unset, e.g. a line "_provider=" yields null rather than "".
        return p == null || p.length() < 1 ? null : p;
    }

    /** 读取文件，返回 zip2 编码的内容；文件不存在时抛出异常。 */
    public String readFileEncoded(String name) throws Exception {
        // A relative name resolves against the working directory; the whole file is read into
        // memory before zip2 encodes it.
        return zip2(Files.readAllBytes(Paths.get(name)));
    }

    /**
     * RemoteRunner passes the returned value on to its caller, with e set when the remote test
     * failed.
     */
    public abstract Object onResult(Method m, Object ret, Exception e) throws Exception;

    public abstract void onTestRun(Method m) throws Exception;

    public abstract void onRemoting(Method[] ms) throws Exception;

    public abstract void onRemoted(Method[] ms) throws Exception;

    public abstract void onReturning(Method[] ms) throws Exception;

    public abstract void onArrived(Method[] ms) throws Exception;

    public abstract Object getDryReturn(Method method);

    public abstract String getConfig(String name);

    public abstract <T> T unpack(String packedData, Class t) throws Exception;

    public abstract String pack(Object t) throws Exception;

    public abstract String getOutput() throws Exception;

    public abstract String zip2(byte[] data) throws Exception;

    public abstract String zip(String data) throws Exception;

    public abstract String unzip(String data) throws Exception;

    public abstract void output(String info);
}
