/*
 * Holds string, array, Date and Calendar fields under the custom validation annotations. It serves
 * both request binding in the valid endpoint and direct validation in tests. Only the five string
 * fields have setters; arr, past and future are assigned as public fields.
 */
package com.mellavex.eweb.testd;

import java.util.Calendar;
import java.util.Date;

import com.mellavex.eweb.validate.CheckXSS;
import com.mellavex.eweb.validate.Max;
import com.mellavex.eweb.validate.Min;
import com.mellavex.eweb.validate.Pattern;
import com.mellavex.eweb.validate.Size;

/** 带校验注解的测试 bean */
public class TestdBean {
	@CheckXSS
	public String name;
	@Size(min = 2, max = 4)
	public String code;
	@Size({ 1, 3 })
	public String[] arr;
	@Pattern(regexp = "[a-z]+")
	public String word;
	@Max(5)
	public String hi;
	@Min(2)
	public String lo;
	@Max(0)
	public Date past;
	@Min(0)
	public Calendar future;

	public void setName(String v) {
		name = v;
	}

	public void setCode(String v) {
		code = v;
	}

	public void setWord(String v) {
		word = v;
	}

	public void setHi(String v) {
		hi = v;
	}

	public void setLo(String v) {
		lo = v;
	}
}
