/*
 * Bean Validation constraint with a required regular expression, checked by PatternValidator. Its
 * simple name matches javax.validation.constraints.Pattern, so the import decides which validator
 * runs.
 */
package com.mellavex.eweb.validate;

import com.mellavex.eweb.validate.validator.PatternValidator;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import static java.lang.annotation.ElementType.ANNOTATION_TYPE;
import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

/**
 * 字符串或字符串数组的每一项须完全匹配正则表达式（不区分大小写）
 */
@Documented
@Target({ FIELD, METHOD, PARAMETER, ANNOTATION_TYPE })
@Retention(RUNTIME)
@Constraint(validatedBy = { PatternValidator.class })
public @interface Pattern {
	// Failure message unless the usage gives its own.
	String message() default "格式不正确";

	// groups and payload with empty defaults are members the spec requires.
	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	/**
	 * 正则表达式
	 */
	String regexp();
}
