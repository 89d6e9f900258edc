package com.mellavex.eweb;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在HandlerInterceptor实现类上，说明拦截器拦截的路径和顺序，由EsenWebMvcConfigurer注册
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EsenHandlerInterceptor {
	/**
	 * 拦截的路径，与includePatterns合并
	 */
	String[] value() default {};

	/**
	 * 拦截的路径
	 */
	String[] includePatterns() default {};

	/**
	 * 不拦截的路径
	 */
	String[] excludePatterns() default {};

	/**
	 * 注册顺序，小的在前
	 */
	int order() default 0;
}
