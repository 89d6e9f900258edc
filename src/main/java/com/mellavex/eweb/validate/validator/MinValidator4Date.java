/*
 * Accepts null or any Date not earlier than the system clock when validated, so a time set even a
 * millisecond before validation fails; the annotation value is unused.
 */
package com.mellavex.eweb.validate.validator;

import com.mellavex.eweb.validate.Min;

import java.util.Date;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 检查日期的合法性，值不能小于当前时间
 * 
 */
public class MinValidator4Date implements ConstraintValidator<Min, Date> {

	public void initialize(Min constraintAnnotation) {
	}

	public boolean isValid(Date value, ConstraintValidatorContext context) {
		if(value==null)return true;
		long now = System.currentTimeMillis();
		return value.getTime()>=now;
	}

}
