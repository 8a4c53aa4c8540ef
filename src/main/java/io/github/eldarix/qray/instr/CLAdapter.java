/*
 * Decides which test classes run remotely by matching their full names against a regex read from a
 * system property.
 */
package io.github.eldarix.qray.instr;

import java.util.regex.Pattern;

/**
 * 决定哪些测试类远程运行。
 */
public class CLAdapter {
    private static Pattern remotePattern = null;

    /**
     * 按系统属性 __qrayDefaultClassPattern（java正则）打开本JVM的远程运行。
     */
    public static void initRemoting() {
        String p = System.getProperty("__qrayDefaultClassPattern");
        // An absent property clears the pattern, so isRemote then returns false for every class; a
        // malformed regex makes compile throw.
        remotePattern = p == null ? null : Pattern.compile(p);
    }

    /** 远程运行已打开，且类名匹配。 */
    public static boolean isRemote(Class<?> testCls) {
        // matches() needs the whole name to match, e.g. .*Remote.* accepts a.b.MyRemoteTest but
        // the bare pattern Remote does not.
        return remotePattern != null && remotePattern.matcher(testCls.getName()).matches();
    }
}
