/*
 * Loads the remote test configuration and stores it in a base class's static baseProps field. The
 * profile name comes from __profile, then __server, then "default". The file
 * remote/<profile>.properties is read as UTF-8, then the extraProps system property is loaded over
 * it, so its keys overwrite the file's. It also registers the remote handler and runner class, and
 * turns on Config.debugMode when debugMode=true.
 */
package io.github.eldarix.testing;

import io.github.eldarix.qray.conf.Config;
import io.github.eldarix.qray.runtime.RemoteHelper;
import io.github.eldarix.qray.server.QRayRemoteHandler;
import io.github.eldarix.qray.server.RemoteRunner;
import io.github.eldarix.utils.FileUtils;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * 初始化远程测试环境。
 *
 */
class QInit {

    /**
     *
     * @param baseCls 基类，会把读到的配置写入到基类的静态变量baseProps。
     */
    public static void init(Class baseCls) {
        // 设置远程handler。
        Config.setRemoteHandler(new QRayRemoteHandler());
        String profile = System.getProperty("__profile");
        if (profile == null) {
            profile = System.getProperty("__server");
        }
        if (profile == null) {
            profile = "default";
        }
        // 加载配置参数。
        Properties props = new Properties();
        // A missing or unreadable profile file is only printed; loading goes on with whatever was
        // read.
        try {
            String pConts = FileUtils.readAllText("remote/" + profile + ".properties", "utf-8");
            props.load(new StringReader(pConts));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String sysProps = System.getProperty("extraProps");
        if (sysProps != null) {
            sysProps = sysProps.trim();
            // 以;或,开头时，用该字符作为分隔符。
            if (sysProps.startsWith(";") || sysProps.startsWith(",")) {
                // Example: ";a=1;b=2" splits into "", "a=1", "b=2" and is joined with newlines, so
                // each pair becomes its own properties line. Errors while loading extraProps are
                // silently ignored.
                sysProps = String.join("\n", sysProps.split(sysProps.substring(0, 1)));
            }
            try {
                props.load(new StringReader(sysProps));
            } catch (Exception e) {
            }
        }
        try {
            RemoteHelper.doNotDoItUnlessYouAreSureWhatYouAreDoing_setRunnerClass(RemoteRunner.class);
        } catch (Exception e) {
        }
        try {
            Field f = baseCls.getDeclaredField("baseProps");
            f.setAccessible(true);
            // The null target requires baseProps to be a static field; a missing or non-static
            // field is only printed.
            f.set(null, props);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // parseBoolean treats null as false, and this only switches debug mode on, never off.
        if (Boolean.parseBoolean(props.getProperty("debugMode"))) {
            Config.debugMode = true;
        }

    }
}
