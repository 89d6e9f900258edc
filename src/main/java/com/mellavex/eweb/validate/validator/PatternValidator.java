/*
 * Validates a string or string array against a regular expression compiled once in initialize from
 * the annotation; null passes and any other type throws a RuntimeException with a localised
 * message.
 */
package com.mellavex.eweb.validate.validator;

import com.mellavex.eweb.validate.Pattern;
import com.mellavex.util.i18n.I18N;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * 页面输入值通过正则表达式进行值验证
 * 
 */
public class PatternValidator implements ConstraintValidator<Pattern, Object> {

	java.util.regex.Pattern pattern;

	public void initialize(Pattern constraintAnnotation) {
		// Matching ignores case and lets the dot cross line breaks, so [a-z]+ accepts ABC.
		pattern = java.util.regex.Pattern.compile(constraintAnnotation.regexp(), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.MULTILINE | java.util.regex.Pattern.DOTALL);
	}

	public boolean isValid(Object value, ConstraintValidatorContext context) {
		if(value==null)return true;
		if (value instanceof CharSequence) {
			// matches requires the whole string to fit the pattern, not just part of it.
			return pattern.matcher(value.toString()).matches();
		} else if (value instanceof String[]) {
			// Every element must match; an empty array passes.
			String[] strarray = (String[]) value;
			for (int i = 0; i < strarray.length; i++) {
				String str = strarray[i];
				if (!pattern.matcher(str).matches())
					return false;
			}
			return true;
		} else {
			throw new RuntimeException(I18N.getString("com.mellavex.eweb.validate.validator.patternvalidator.onlyusedbystring", "{0} 只能作用于字符串或字符串数组！", new Object[] { PatternValidator.class.getName() }));
		}
	}

}
