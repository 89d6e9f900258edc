/*
 * Runtime-retained, documented marker for a type or method that states whether it is thread-safe;
 * value defaults to true.
 */
package com.mellavex.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标明类是否线程安全
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface ThreadSafely {

	// False declares the marked element not thread-safe.
	boolean value() default true;
}
