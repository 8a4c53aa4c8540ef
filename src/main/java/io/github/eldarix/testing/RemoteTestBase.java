/*
 * Abstract base for tests that can run locally or remotely. Its static initializer runs
 * Grouper.initRemote, which fills baseProps. getConfig resolves names from bind variables in
 * remote mode, and otherwise from a per-instance copy of baseProps that gives provider-prefixed
 * keys priority. Log calls append to a buffer that getOutput drains. Compression helpers and file
 * reads use deflate plus Base64. Subclasses supply serialize and deserialize, which pack and
 * unpack delegate to.
 */
package io.github.eldarix.testing;

import io.github.eldarix.qray.runtime.Remoto;
import io.github.eldarix.qray.server.QRUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * 远程测试基类。注意，其定制与测试框架。
 *
 */
public abstract class RemoteTestBase extends Remoto {
    /** 基础配置。配置来源： remote/${env}.properties + extraProps */
    private static Properties baseProps = null;

    static {
        // Errors are swallowed so the class still loads; baseProps can then stay null.
        try {
            Grouper.initRemote(RemoteTestBase.class);
        } catch (Exception e) {
        }
    }

    public static String getLocalProperty(String p) {
        // Returns null while baseProps is unset.
        if (baseProps != null) {
            return baseProps.getProperty(p);
        }
        return null;
    }

    /** Case配置 */
    private Properties caseProps = null;

    @Override
    public Object onResult(Method m, Object ret, Exception e) throws Exception {
        // An exception from the test call is rethrown instead of returning a value.
        if (e != null) {
            throw e;
        }
        return ret;
    }

    @Override
    public void onTestRun(Method m) throws Exception {
    }

    @Override
    public void onRemoting(Method[] ms) throws Exception {
    }

    @Override
    public void onRemoted(Method[] ms) throws Exception {
    }

    @Override
    public void onReturning(Method[] ms) throws Exception {
    }

    @Override
    public void onArrived(Method[] ms) throws Exception {
    }

    @Override
    public Object getDryReturn(Method method) {
        return null;
    }

    /** 本地类名称和参数类型，这里主要列基本类型。 */
    private static final Class[] _pmClzs = { int.class, byte.class, short.class, long.class, boolean.class,
            float.class, double.class, char.class };
    /** 本地类名称。 */
    private static final String[] _pmClzNames = { "I", "B", "S", "J", "Z", "F", "D", "C" };

    /**
     * 检查Case配置是从基准配置和额外配置，具体哪一个为主，在于具体实现，因为配置的后发制人是直接overwrite的。
     */
    private void checkCaseProps() {
        // Built once per instance as a copy of baseProps, so later changes to baseProps are not
        // seen. It adds _provider (empty when the provider is null or empty) and _nonProviders.
        if (caseProps == null) {
            caseProps = new Properties();
            if (baseProps != null) {
                caseProps.putAll(baseProps);
            }
            caseProps.setProperty("_provider",
                    (getProvider() == null || getProvider().length() < 1) ? "" : getProvider());
            caseProps.setProperty("_nonProviders", "out,data");
        }
    }

    @Override
    public String getConfig(String name) {
        String ret = null;
        try {
            if (isRemoteMode()) {
                // 远程测试，通过绑定变量获取配置。
                ret = getBindVar(name);
            } else {
                checkCaseProps();

                // A null name returns every entry as properties text, skipping keys starting with
                // # or !. For a key like "qa.url" the unprefixed "url" is also emitted, resolved
                // through getConfig. Example: with provider qa, "qa.url=A" and "url=B" both yield
                // url=A.
                if (name == null) {
                    Properties transProps = new Properties();
                    for (Object ok : caseProps.keySet()) {
                        String key = (String) ok;
                        if (key.startsWith("#") || key.startsWith("!")) {
                            continue;
                        }
                        int pos = -1;
                        if ((pos = key.indexOf('.')) > 0) {
                            String main = key.substring(pos + 1).trim();
                            // 如果已经有了，则跳过。
                            if (main.length() > 0 && !transProps.containsKey(main)) {
                                String v = getConfig(main);
                                transProps.setProperty(main, v == null ? "" : v);
                            }
                        }
                        String v = getConfig(key);
                        transProps.setProperty(key, v == null ? "" : v);
                    }
                    StringWriter sw = new StringWriter();
                    transProps.store(sw, "");
                    ret = sw.toString();
                    sw.close();
                } else {
                    if (name.startsWith(":")) {
                        if (name.startsWith(":class:")) {
                        }
                    } else {
                        // Example: with provider "qa" and name "url", "qa.url" is tried first,
                        // then "url".
                        String provider = getProvider();
                        if (provider != null) {
                            ret = caseProps.getProperty(provider + "." + name);
                        }
                        if (ret == null) {
                            ret = caseProps.getProperty(name);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is printed and null is returned.
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Primitives map by index through the parallel arrays to one-letter type codes, such as int to
     * I, long to J and boolean to Z. A primitive absent from the table, or null, gives "". Other
     * classes use getName.
     */
    protected static String getClassName(Class c) {
        if (c == null) {
            return "";
        }
        if (c.isPrimitive()) {
            for (int i = 0; i < _pmClzs.length; i++) {
                if (_pmClzs[i] == c) {
                    return _pmClzNames[i];
                }
            }
            return "";
        } else {
            return c.getName();
        }
    }

    /**
     * 根据名称获取Class。
     */
    protected static Class getClazz(String name) throws Exception {
        // Inverse of getClassName. Null or empty gives Object.class, and a one-letter code such as
        // "J" gives long.class. Anything else goes to Class.forName, which throws for unknown
        // names, including one-letter names not in the table.
        if (name == null || name.length() < 1) {
            return Object.class;
        }
        if (name.length() == 1) {
            // 特殊名称，表示基本类型。
            for (int i = 0; i < _pmClzs.length; i++) {
                if (_pmClzNames[i].equals(name)) {
                    return _pmClzs[i];
                }
            }
        }
        return Class.forName(name);
    }

    /** 内置序列化数据。 */
    abstract String serialize(Object obj) throws IOException;

    /** 内置反序列化数据。 */
    abstract Object deserialize(String data) throws Exception;

    @Override
    public <T> T unpack(String packedData, Class t) throws Exception {
        // The cast is unchecked; a mismatched type fails where the caller assigns the result.
        return (T) deserialize(packedData);
    }

    @Override
    public String pack(Object t) throws Exception {
        return serialize(t);
    }

    @Override
    public String getOutput() throws Exception {
        // Draining means each call returns only what was logged since the previous call, or null
        // if nothing was ever logged.
        return clearLog();
    }

    @Override
    public String zip2(byte[] data) throws Exception {
        // Deflates, then Base64-encodes; unzip reverses this.
        return QRUtils.encodeBase64String(QRUtils.deflateDataBlock(data));
    }

    @Override
    public String zip(String data) throws Exception {
        return QRUtils.encodeBase64String(QRUtils.deflateDataBlock(data.getBytes("utf-8")));
    }

    @Override
    public String unzip(String data) throws Exception {
        // Input that is not valid Base64 or deflate data, or inflates to nothing, is returned
        // unchanged, so plain text passes through.
        try {
            byte[] d = QRUtils.decodeBase64(data);
            d = QRUtils.inflateDataBlock(d);
            if (d == null || d.length < 1) {
                return data;
            }
            return new String(d, "utf-8");
        } catch (Exception e) {
            return data;
        }
    }

    @Override
    public void output(String info) {
        // The text is both buffered for getOutput and printed; a null is neither.
        log(info);
        if (info != null) {
            System.out.println(info);
        }
    }

    /**
     * 清空日志，返回日志。
     */
    public String clearLog() {
        // Resetting the length keeps the same builder for later entries.
        if (sb == null) {
            return null;
        }
        String ret = sb.toString();
        sb.setLength(0);
        return ret;
    }

    /**
     * 记录异常。
     */
    public void log(Throwable e) {
        log(null, e);
    }

    /**
     * 记录信息，向外部。
     *
     * @param info 信息，不为空则换行。
     */
    public void log(String info) {
        log(info, null);
    }

    /**
     * 单值日志。
     */
    public void log(Object object) {
        if (object == null) {
            return;
        }
        log(object.toString(), null);
    }

    /** 日志。 */
    private StringBuilder sb = null;

    public void log(String info, Throwable e) {
        // Nothing is recorded when the text is empty and there is no throwable.
        if (info == null || info.length() < 1) {
            if (e == null) {
                return;
            }
        }
        if (sb == null) {
            sb = new StringBuilder();
        }
        // Each piece ends with CRLF, and the text comes before the stack trace.
        if (info != null && info.length() > 0) {
            sb.append(info);
            sb.append("\r\n");
        }
        if (e != null) {
            String data = null;
            try {
                // The stack trace is captured as text; any failure doing so is ignored and only
                // the text is kept.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                data = sw.toString();
                sw.close();
                pw.close();
            } catch (Exception e1) {
            }
            if (data != null) {
                sb.append(data);
                sb.append("\r\n");
            }
        }
    }



    /**
     * 读取文件，内容经base64解码后解压；无内容时返回空数组。
     *
     * @param name 文件名称。
     */
    public byte[] readFile(String name) throws Exception {
        // Null or empty encoded content gives an empty array without decoding.
        String raw = readFileEncoded(name);
        return raw == null || raw.length() <= 0 ? new byte[0]
                : QRUtils.inflateDataBlock(QRUtils.decodeBase64(raw));
    }

    /**
     * 读取文件，以utf-8返回文本。
     *
     * @param name 文件名称。
     */
    public String readFileString(String name) throws Exception {
        byte[] dat = readFile(name);
        // Empty data gives "" without decoding.
        if (dat.length < 1) {
            return "";
        }
        return new String(dat, "utf-8");
    }

    /**
     * 安全地读取byte[]文件，返回null为异常，返回空数组为空文件。
     */
    public byte[] readFileSafe(String name) {
        try {
            // Returning null on any exception keeps failure distinct from an empty file, which
            // gives an empty array.
            return readFile(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 安全地读取String类型文本文件。返回null为异常，返回空字符串为空文件。
     */
    public String readFileStringSafe(String name) {
        try {
            return readFileString(name);
        } catch (Exception e) {
            return null;
        }
    }

    /** 根据测试类路径来获取文件的相对路径+名称 */
    private String getTestFileName(String fileName) {
        // Example: class a.b.remote.FooTest with "x.json" gives "a/b/FooTest/x.json"; every
        // "/remote/" segment is collapsed.
        String className = this.getClass().getCanonicalName();
        String path = className.replace('.', '/');
        path = path.replace("/remote/", "/");
        path = path + "/" + fileName;
        return path;
    }
}
