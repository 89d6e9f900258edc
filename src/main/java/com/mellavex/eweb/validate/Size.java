/*
 * Bean Validation length constraint for String and String[] values; the declared type of the
 * element picks which of the two validators runs. With min 0, max Integer.MAX_VALUE and an empty
 * value list as defaults, any length passes; e.g. @Size(max = 10) allows lengths 0 through 10.
 */
package com.mellavex.eweb.validate;

import com.mellavex.eweb.validate.validator.SizeValidator4String;
import com.mellavex.eweb.validate.validator.SizeValidator4ArrayOfString;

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
 * 字符串或字符串数组的长度：设置了value时须是其中之一，否则须在min与max之间
 */
@Documented
@Target({ FIELD, METHOD, PARAMETER, ANNOTATION_TYPE })
@Retention(RUNTIME)
@Constraint(validatedBy = { SizeValidator4String.class, SizeValidator4ArrayOfString.class })
public @interface Size {
	// Failure message unless overridden at the usage.
	String message() default "长度不符合要求";

	// Empty groups places the check in the Default group; groups and payload are required by the
	// spec.
	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	/**
	 * 最小长度
	 */
	int min() default 0;

	/**
	 * 最大长度
	 */
	int max() default Integer.MAX_VALUE;

	/**
	 * 允许的长度，设置后不再检查min和max
	 */
	int[] value() default {};
}
