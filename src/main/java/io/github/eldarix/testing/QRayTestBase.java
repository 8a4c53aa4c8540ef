/*
 * JUnit 5 glue for qray tests. The registered extension first decides whether a class or method is
 * enabled, using Grouper with the remote flag from CLAdapter. It then intercepts each test method.
 * For a remote class not marked LOCAL it skips the local call and runs the method through the
 * runner from RemoteHelper; otherwise it calls onTestRun and proceeds locally. Results cross the
 * wire as Java serialization, deflated and Base64 encoded.
 */
package io.github.eldarix.testing;

import io.github.eldarix.qray.instr.CLAdapter;
import io.github.eldarix.qray.runtime.Remotable;
import io.github.eldarix.qray.runtime.RemoteHelper;
import io.github.eldarix.qray.runtime.Remotype;
import io.github.eldarix.qray.server.QRUtils;
import io.github.eldarix.qray.server.RemoteRunner;
import org.junit.jupiter.api.extension.ConditionEvaluationResult;
import org.junit.jupiter.api.extension.ExecutionCondition;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;

/**
 * JUnit 5 远程测试基类：分组决定是否运行，远程测试类（见 CLAdapter）的方法在 qray 服务上运行。
 */
@ExtendWith(QRayTestBase.QRayExtension.class)
public abstract class QRayTestBase extends RemoteTestBase {

    @Override
    String serialize(Object obj) throws IOException {
        // Null stays null rather than being encoded, matching the null check in deserialize.
        if (obj == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(obj);
        }
        // The steps are serialize, deflate, then Base64; deserialize undoes them in reverse order.
        return QRUtils.encodeBase64String(QRUtils.deflateDataBlock(bos.toByteArray()));
    }

    @Override
    Object deserialize(String data) throws Exception {
        if (data == null) {
            return null;
        }
        // A corrupt or truncated string throws here, IllegalArgumentException from Base64 or
        // DataFormatException from inflate, before any object is read.
        byte[] raw = QRUtils.inflateDataBlock(QRUtils.decodeBase64(data));
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(raw))) {
            return ois.readObject();
        }
    }

    public static class QRayExtension implements ExecutionCondition, InvocationInterceptor {

        private static boolean isRemote(Class<?> testCls) throws ClassNotFoundException {
            // 先初始化测试类，使 RemoteTestBase 的远程初始化已经完成。
            Class.forName(testCls.getName(), true, testCls.getClassLoader());
            // With no pattern installed this returns false, so every test of the class runs
            // locally.
            return CLAdapter.isRemote(testCls);
        }

        @Override
        public ConditionEvaluationResult evaluateExecutionCondition(ExtensionContext context) {
            Class<?> cls = context.getRequiredTestClass();
            boolean remote;
            try {
                // Only ClassNotFoundException becomes a disabled result; other errors from loading
                // or initialising the class propagate.
                remote = isRemote(cls);
            } catch (ClassNotFoundException e) {
                return ConditionEvaluationResult.disabled("can not load " + cls.getName());
            }
            // With no test method present the check is for the whole class, so canWeRun uses
            // class-level grouping; per method, canIRun also gets the method name and its
            // Remotable.
            Method m = context.getTestMethod().orElse(null);
            boolean run = m == null ? Grouper.canWeRun(remote, cls.getAnnotation(Grouping.class), cls)
                    : Grouper.canIRun(m.getName(), remote, m.getAnnotation(Grouping.class),
                            m.getAnnotation(Remotable.class), cls);
            // The disabled reason quotes the grouping system property and notes remote mode, e.g.
            // not selected by grouping 'fast' in remote mode.
            return run ? ConditionEvaluationResult.enabled("selected by grouping")
                    : ConditionEvaluationResult.disabled("not selected by grouping '" + System.getProperty("grouping")
                            + "'" + (remote ? " in remote mode" : ""));
        }

        @Override
        public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> invocationContext,
                ExtensionContext extensionContext) throws Throwable {
            Method m = invocationContext.getExecutable();
            // The cast throws ClassCastException unless the test instance extends RemoteTestBase.
            RemoteTestBase test = (RemoteTestBase) invocationContext.getTarget().get();
            Class<?> cls = extensionContext.getRequiredTestClass();
            Remotable remotable = m.getAnnotation(Remotable.class);
            // A missing method annotation and one set to UNDEFINED both defer to the class
            // annotation; e.g. a method with UNDEFINED in a LOCAL class runs locally.
            if (remotable == null || remotable.type() == Remotype.UNDEFINED) {
                remotable = cls.getAnnotation(Remotable.class);
            }
            // the instance exists, so the class is already initialised
            RemoteRunner runner = CLAdapter.isRemote(cls) && (remotable == null || remotable.type() != Remotype.LOCAL)
                    ? RemoteHelper.getRunner() : null;
            // A null runner, meaning no runner class is set, falls back to local execution even
            // for a remote class.
            if (runner != null) {
                // skip() tells JUnit the interceptor handled the call, so the method body does not
                // also run locally; an exception from runner.run fails the test.
                invocation.skip();
                runner.run(test, m);
            } else {
                // Local runs call onTestRun here; for remote runs QRayRunner calls it on the
                // server's instance.
                test.onTestRun(m);
                invocation.proceed();
            }
        }
    }
}
