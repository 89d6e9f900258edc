/*
 * Runtime annotation for types holding a string array and a workspace string, both empty when not
 * given.
 */
package com.mellavex.eweb;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SuffixSupport {
	String[] value() default {} ;
	
	String workspace() default "" ;
}
