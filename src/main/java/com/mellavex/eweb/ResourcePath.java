/*
 * Runtime annotation for types holding mapped paths, a URL-matching regex, forward prefixes and a
 * regexClass reference; each member defaults to empty, an empty string or Object.class.
 */
package com.mellavex.eweb;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 透传.do请求
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ResourcePath {
	/***
	 * 映射后RequestMapping的地址。 如 :value = "jsp"(/jsp 将被转换成/jsp/**)
	 */
	String[] value() default {};
	
	/***
	 * 使用正则表达式判断URL是否与当前Controller匹配？
	 */
	String regex() default "" ;
	
	/***
	 * 转发地址前缀
	 */
	String[] prefix() default {};
	
	Class<?> regexClass() default Object.class ;
}
