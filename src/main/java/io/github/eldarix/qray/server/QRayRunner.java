/*
 * Runs one request on the server. It resolves the class#method script, creates a fresh test
 * instance and binds the request properties to it, so the test runs in remote mode. It then calls
 * the callbacks and the method in a fixed order and fills the response. Output is collected
 * whether the test passed or failed.
 */
package io.github.eldarix.qray.server;

import io.github.eldarix.qray.runtime.Remoto;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * 服务端：运行 qray 请求中的测试方法。
 */
public class QRayRunner {
    /**
     * status 0：结果在 result；1：测试抛出异常，堆栈在 exception；2：脚本、类或方法无效，原因在 error。
     */
    public static void runQRayRequest(QRequest request, QResponse response) throws IOException {
        String script = request.getScript();
        // p must be at least 1 so the class name is not empty; e.g. "#run" gives 0 and "no-method"
        // gives -1, and both get status 2.
        int p = script == null ? -1 : script.indexOf('#');
        if (p < 1) {
            response.setStatus(2);
            response.setError("invalid script, expect <class>#<method>: " + script);
            return;
        }
        Remoto inst;
        Method m;
        try {
            Class<?> cls = Class.forName(script.substring(0, p));
            // getMethod finds only public methods without parameters, so a test method that takes
            // arguments is reported as unloadable.
            m = cls.getMethod(script.substring(p + 1));
            // A class that is not a Remoto fails this cast with ClassCastException, which is
            // caught as status 2; e.g. String#length.
            inst = (Remoto) cls.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            response.setStatus(2);
            response.setError("can not load test " + script + ": " + e);
            return;
        }
        Properties props = new Properties();
        // A null properties text loads as empty Properties, which still switches the instance to
        // remote mode.
        props.load(new StringReader(request.getProperties() == null ? "" : request.getProperties()));
        inst.bindVars(props);
        Method[] ms = { m };
        try {
            // Order: onArrived, onTestRun, the method, onReturning, then pack; an exception at any
            // step skips the rest and gives status 1.
            inst.onArrived(ms);
            inst.onTestRun(m);
            Object ret = m.invoke(inst);
            inst.onReturning(ms);
            response.setResult(inst.pack(ret));
            response.setStatus(0);
        } catch (Throwable e) {
            // The test's own exception arrives wrapped in InvocationTargetException, so its cause
            // is printed to show the test's stack.
            StringWriter sw = new StringWriter();
            (e instanceof InvocationTargetException ? e.getCause() : e).printStackTrace(new PrintWriter(sw));
            response.setStatus(1);
            response.setException(sw.toString());
        }
        try {
            // Runs after both success and failure, so output written before a throw still reaches
            // the client; a failure here only sets error and keeps the status.
            response.setOutput(inst.getOutput());
        } catch (Exception e) {
            response.setError("can not read output: " + e);
        }
    }
}
