/*
 * Bean Validation constraint with a required long lower bound. String, Date and Calendar values
 * each have their own validator, chosen by the declared type of the annotated element; other types
 * have no validator for this constraint.
 */
package com.mellavex.eweb.validate;

import com.mellavex.eweb.validate.validator.MinValidator4String;
import com.mellavex.eweb.validate.validator.MinValidator4Date;
import com.mellavex.eweb.validate.validator.MinValidator4Calendar;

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
 * 值不能小于最小值：字符串与value的字符串形式按字符串顺序比较；日期不能早于当前时间
 */
@Documented
@Target({ FIELD, METHOD, PARAMETER, ANNOTATION_TYPE })
@Retention(RUNTIME)
@Constraint(validatedBy = { MinValidator4String.class, MinValidator4Date.class, MinValidator4Calendar.class })
public @interface Min {
	// Used as the failure message unless the usage overrides it.
	String message() default "小于允许的最小值";

	// Spec-required members; with no groups set, the check belongs to the Default group.
	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	/**
	 * 最小值
	 */
	long value();
}
