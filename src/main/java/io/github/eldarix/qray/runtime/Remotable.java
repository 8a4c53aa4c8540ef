/*
 * Runtime-retained annotation on a test method or class that chooses how it runs; QRayTestBase
 * reads it reflectively.
 */
package io.github.eldarix.qray.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 远程运行注解，方法上的值优先，UNDEFINED 时使用类上的值。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface Remotable {
    // UNDEFINED means no choice at this level, so the interceptor falls back to the class
    // annotation.
    Remotype type() default Remotype.UNDEFINED;
}
