/*
 * Choices for how a test runs; QRayTestBase's interceptor tests for UNDEFINED and LOCAL.
 */
package io.github.eldarix.qray.runtime;

/**
 * 远程运行方式。
 */
public enum Remotype {
    UNDEFINED, LOCAL, DISABLED, SKIP
}
