/*
 * Accepts null or any Calendar whose instant is not later than the system clock at validation
 * time; the value of the Max annotation is never read here.
 */
package com.mellavex.eweb.validate.validator;

import com.mellavex.eweb.validate.Max;

import java.util.Calendar;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 检查日期的合法性，值不能大于当前时间
 * 
 */
public class MaxValidator4Calendar implements ConstraintValidator<Max, Calendar> {

	public void initialize(Max constraintAnnotation) {
	}

	public boolean isValid(Calendar value, ConstraintValidatorContext context) {
		if(value==null)return true;
		long now = System.currentTimeMillis();
		return value.getTimeInMillis()<=now;
	}

}
