/*
 * Bean Validation constraint for a field, method return, parameter or another annotation, checked
 * by CheckXSSValidator; a failed check reports the default message unless one is given.
 */
package com.mellavex.eweb.validate;

import com.mellavex.eweb.validate.validator.CheckXSSValidator;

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
 * 参数值不能含有XSS威胁的内容（html标签、脚本等）
 */
@Documented
@Target({ FIELD, METHOD, PARAMETER, ANNOTATION_TYPE })
@Retention(RUNTIME)
@Constraint(validatedBy = { CheckXSSValidator.class })
public @interface CheckXSS {
	String message() default "含有不安全的内容";

	// groups and payload are members the Bean Validation spec requires of every constraint; empty
	// groups puts the check in the Default group.
	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
