/*
 * Compares the value with the annotation's number as text in string order, not numerically: with
 * value 20, "3" and "20" pass while "100" and "1" fail; null passes.
 */
package com.mellavex.eweb.validate.validator;

import com.mellavex.eweb.validate.Min;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 描述对象的类型是String，与该值的字符串形式按字符串顺序比较，必须大于等于该值
 * 
 */
public class MinValidator4String implements ConstraintValidator<Min, String> {

	private String minValue;

	public void initialize(Min constraintAnnotation) {
		minValue = Long.toString(constraintAnnotation.value());
	}

	public boolean isValid(String value, ConstraintValidatorContext context) {
		if(value==null)return true;
		return minValue.compareTo(value) <= 0;
	}

}
