/*
 * Mutable reply holder, filled by QRayRunner on the server and by QRayRemoteHandler from the wire
 * on the client.
 */
package io.github.eldarix.qray.server;

/**
 * qray应答：status 0 成功，1 测试异常，2 请求无效，3 执行错误。
 */
public class QResponse {
    /**
     * QRayRunner sets 0, 1 or 2; RemoteRunner returns through onResult for 0 and 1 and throws
     * IOException for any other value.
     */
    private int status;
    private String result;
    private String output;
    private String exception;
    private String error;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
