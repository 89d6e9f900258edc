/*
 * Accepts a string exactly when SecurityFunc.checkXSSParam returns without throwing; any exception
 * it raises becomes a validation failure and is not propagated to the caller.
 */
package com.mellavex.eweb.validate.validator;

import com.mellavex.eweb.validate.CheckXSS;
import com.mellavex.util.security.SecurityFunc;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 检查参数值中是否存在XSS威胁的校验器实现
 * 
 */
public class CheckXSSValidator implements ConstraintValidator<CheckXSS, String> {

	public void initialize(CheckXSS constraintAnnotation) {
	}

	public boolean isValid(String value, ConstraintValidatorContext context) {
		try {
			SecurityFunc.checkXSSParam(value);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
