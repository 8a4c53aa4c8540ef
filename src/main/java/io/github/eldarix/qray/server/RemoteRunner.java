/*
 * Runs one test method on a qray server from the client. It calls onRemoting, builds the request
 * from the test's class, the method name and its config, and sends it through Config's handler. It
 * then prints any remote output and hands the outcome to onResult.
 */
package io.github.eldarix.qray.server;

import io.github.eldarix.qray.conf.Config;
import io.github.eldarix.qray.runtime.Remoto;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * 客户端：在 qray 服务上运行一个测试方法。
 */
public class RemoteRunner {
    /**
     * @return onResult 的返回值
     */
    public Object run(Remoto test, Method m) throws Exception {
        Method[] ms = { m };
        test.onRemoting(ms);
        QRequest request = new QRequest();
        request.setScript(test.getClass().getName() + "#" + m.getName());
        request.setProperties(test.getConfig(null));
        String server = test.getConfig("qrayServer");
        // In debug mode nothing is sent: the request is printed, onResult gets getDryReturn's
        // value, and onRemoted is not called.
        if (Config.debugMode) {
            test.output("qray request to " + server + ": " + request.getScript() + "\n" + request.getProperties());
            return test.onResult(m, test.getDryReturn(m), null);
        }
        QResponse resp = Config.getRemoteHandler().send(server, request);
        test.onRemoted(ms);
        if (resp.getOutput() != null) {
            test.output(resp.getOutput());
        }
        // Status 0 unpacks the result as the method's return type; status 1 hands onResult an
        // exception holding the remote stack, so onResult decides whether it is thrown.
        if (resp.getStatus() == 0) {
            return test.onResult(m, test.unpack(resp.getResult(), m.getReturnType()), null);
        } else if (resp.getStatus() == 1) {
            return test.onResult(m, null, new Exception("remote test failed:\n" + resp.getException()));
        }
        throw new IOException("qray request " + request.getScript() + " failed (" + resp.getStatus() + "): "
                + resp.getError());
    }
}
