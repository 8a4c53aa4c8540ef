/*
 * Keeps the runner class for remote calls in static state and creates a fresh instance of it on
 * each request.
 */
package io.github.eldarix.qray.runtime;

import io.github.eldarix.qray.server.RemoteRunner;

/**
 * 持有执行远程调用的类。
 */
public class RemoteHelper {
    /**
     * Needs a no-argument constructor, otherwise getRunner throws from getDeclaredConstructor or
     * newInstance.
     */
    private static Class<? extends RemoteRunner> runnerClass = null;

    public static void doNotDoItUnlessYouAreSureWhatYouAreDoing_setRunnerClass(Class<? extends RemoteRunner> cls) {
        runnerClass = cls;
    }

    /** 未设置时返回null，即不做远程调用。 */
    public static RemoteRunner getRunner() throws Exception {
        // Each call builds a new runner, so runner instances are not shared between test methods.
        return runnerClass == null ? null : runnerClass.getDeclaredConstructor().newInstance();
    }
}
