/*
 * Compares the value with the annotation's number as text in string order, not numerically: with
 * value 100, "05" and "100" pass while "99" and "1000" fail; null passes.
 */
package com.mellavex.eweb.validate.validator;

import com.mellavex.eweb.validate.Max;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 描述对象的类型是String，与该值的字符串形式按字符串顺序比较，必须小于等于该值
 * 
 */
public class MaxValidator4String implements ConstraintValidator<Max, String> {

	private String maxValue;

	public void initialize(Max constraintAnnotation) {
		maxValue = Long.toString(constraintAnnotation.value());
	}

	public boolean isValid(String value, ConstraintValidatorContext context) {
		if(value==null)return true;
		return maxValue.compareTo(value) >= 0;
	}

}
