/*
 * Bean Validation constraint with a required long limit. The three validators cover String, Date
 * and Calendar values, and the declared type of the annotated element decides which one runs; any
 * other type has no validator for this constraint.
 */
package com.mellavex.eweb.validate;

import com.mellavex.eweb.validate.validator.MaxValidator4String;
import com.mellavex.eweb.validate.validator.MaxValidator4Date;
import com.mellavex.eweb.validate.validator.MaxValidator4Calendar;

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
 * 值不能大于最大值：字符串与value的字符串形式按字符串顺序比较；日期不能晚于当前时间
 */
@Documented
@Target({ FIELD, METHOD, PARAMETER, ANNOTATION_TYPE })
@Retention(RUNTIME)
@Constraint(validatedBy = { MaxValidator4String.class, MaxValidator4Date.class, MaxValidator4Calendar.class })
public @interface Max {
	// Shown when the check fails unless the usage supplies its own message.
	String message() default "超出了允许的最大值";

	// groups and payload are required by the Bean Validation spec; empty groups puts the check in
	// the Default group.
	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	/**
	 * 最大值
	 */
	long value();
}
