/*
 * Data holder for one request: the class#method script and the properties text the server binds to
 * the test instance.
 */
package io.github.eldarix.qray.server;

/**
 * qray请求：script 为 类名#方法名，properties 为java Properties文本。
 */
public class QRequest {
    private String script;
    private String properties;

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }
}
