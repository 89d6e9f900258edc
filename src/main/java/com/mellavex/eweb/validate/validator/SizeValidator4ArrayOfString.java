/*
 * Checks the length of a String array either against an explicit list of allowed lengths or, when
 * that list is empty, against the inclusive range min to max; null arrays pass.
 */
package com.mellavex.eweb.validate.validator;

import com.mellavex.eweb.validate.Size;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.i18n.I18N;


import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 针对String[]类型的长度验证实现
 * 
 */
public class SizeValidator4ArrayOfString implements ConstraintValidator<Size, String[]> {

	private int min;

	private int max;

	private int[] values;

	public void initialize(Size constraintAnnotation) {
		min = constraintAnnotation.min();
		max = constraintAnnotation.max();
		values = constraintAnnotation.value();
		// Bad bounds throw here, before any value is checked: min or max below 0, or max below
		// min; they are checked even when a length list is set.
		validateParameters();
	}

	public boolean isValid(String[] value, ConstraintValidatorContext context) {
		if (value == null)
			return true;

		// With value {2, 4}, length 3 fails even if min 0 and max 10 would allow it, since a
		// non-empty list takes precedence.
		int length = value.length;
		//设置值得形式
		if (values.length > 0)
			return ArrayFunc.find(values, length) != -1;
		//设置范围的形式
		return length >= min && length <= max;
	}

	private void validateParameters() {
		if (min < 0) {
			throw new RuntimeException(I18N.getString("com.mellavex.eweb.validate.validator.sizevalidator4arrayofstring.mixlenlessthanzero", "长度最小值不能小于0！"));
		}
		if (max < 0) {
			throw new RuntimeException(I18N.getString("com.mellavex.eweb.validate.validator.sizevalidator4arrayofstring.maxlenlessthanzero", "长度最大值不能小于0！"));
		}
		if (max < min) {
			throw new RuntimeException(I18N.getString("com.mellavex.eweb.validate.validator.sizevalidator4arrayofstring.maxlengreaterthanminlen", "长度最大值不能小于最小值！"));
		}
	}
}
