/*
 * Runtime-retained annotation carrying a URL path, allowed HTTP methods and a content type.
 */
package io.github.eldarix.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface WebMap {
	public String value() default "/";
	public String[] methods() default {"GET"};
	public String type() default "application/json";
}
