package io.github.eldarix.utils;

/**
 * Interceptor 检查的一次方法调用信息。
 */
public class Calling {
}
