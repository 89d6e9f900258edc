/*
 * Checks the MVC extensions in two ways. HTTP requests cover interceptor order and path
 * exclusions, and Date and Calendar request parameters. Direct validation covers the custom
 * annotations on TestdBean. The request tests read a response header or the wrapped JSON body. The
 * bean tests build a TestdBean with bean and pass it to check, which runs the context's Validator
 * and returns the sorted property paths of the violations.
 */
package com.mellavex.eweb.testd;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.json.JSONObject;
import org.junit.Test;

import com.mellavex.eweb.WebTestBase;
import com.mellavex.eweb.webinit.EsenWebMvcConfigurer;

/** 拦截器、日期参数和校验注解 */
public class MvcExtensionsTest extends WebTestBase {

	@Test
	public void interceptors() throws Exception {
		// B 的 order 小，先执行；A 排除了 /testd/map，B 不含 /testd/date
		assertEquals("BA", get("/testd/str?s=1").header("X-Testd-Ic"));
		assertEquals("B", get("/testd/map").header("X-Testd-Ic"));
		assertEquals("A", get("/testd/date?d=2020-03-04&c=2020-03-04").header("X-Testd-Ic"));
	}

	@Test
	public void dateParams() throws Exception {
		// The parse uses the default time zone, and the expected body repeats this millisecond
		// value twice, once for d and once for c.
		long t = new SimpleDateFormat("yyyy-MM-dd").parse("2020-03-04").getTime();
		JSONObject o = new JSONObject(get("/testd/date?d=2020-03-04&c=2020-03-04").body());
		assertEquals(t + "," + t, o.getString("data"));
	}

	@Test
	public void validBean() throws Exception {
		String good = "/testd/valid?name=a&code=ab&word=ab&hi=3&lo=3";
		assertEquals("ok", new JSONObject(get(good).body()).getString("data"));
		// Each row holds a fragment of the good query, its replacement, and the message expected
		// when only that one field is broken. For example, %3Cb decodes to <b and trips CheckXSS.
		String[][] bad = { { "name=a", "name=%3Cb", "含有不安全的内容" }, { "code=ab", "code=abcde", "长度不符合要求" },
				{ "word=ab", "word=a1", "格式不正确" }, { "hi=3", "hi=6", "超出了允许的最大值" }, { "lo=3", "lo=1", "小于允许的最小值" } };
		for (String[] b : bad) {
			// String.replace swaps in the one bad value. For example, code=ab becomes code=abcde,
			// five characters against a maximum of four.
			Response r = get(good.replace(b[0], b[1]));
			assertEquals("EXCEPTION", r.header("X-ESEN-HEADER-RESULT"));
			assertEquals(b[2], new JSONObject(r.body()).getString("message"));
		}
	}

	/** 违反约束的属性名 */
	Set<String> check(TestdBean b) {
		Validator v = EsenWebMvcConfigurer.getApplicaContext().getBean(Validator.class);
		// The TreeSet sorts property names, so expected strings such as [arr, code] do not depend
		// on the order in which the validator reports violations.
		Set<String> s = new TreeSet<String>();
		for (ConstraintViolation<TestdBean> c : v.validate(b))
			s.add(c.getPropertyPath().toString());
		return s;
	}

	TestdBean bean(String code, String[] arr, String hi, String lo) {
		TestdBean b = new TestdBean();
		// name and word get a value that passes both CheckXSS and the [a-z]+ pattern, so only the
		// fields passed in can cause violations.
		b.name = b.word = "a";
		b.code = code;
		b.arr = arr;
		b.hi = hi;
		b.lo = lo;
		return b;
	}

	@Test
	public void sizeBounds() {
		assertEquals("[]", check(bean("ab", new String[1], "5", "2")).toString());
		// Compared as strings, hi 0 is not above 5 and lo 9 is not below 2, and an array of length
		// 3 is allowed, so there are no violations.
		assertEquals("[]", check(bean("abcd", new String[3], "0", "9")).toString());
		// String 为 null 不通过，数组为 null 通过；数组长度只许 1 或 3
		assertEquals("[arr, code]", check(bean("a", new String[2], "5", "2")).toString());
		// Five characters is more than the maximum of 4, and an empty array has length 0 rather
		// than 1 or 3.
		assertEquals("[arr, code]", check(bean("abcde", new String[0], "5", "2")).toString());
		assertEquals("[code]", check(bean(null, null, "5", "2")).toString());
	}

	/**
	 * As strings, 51 sorts after 5 and 1 sorts before 2, so both hi and lo fail. The Date and
	 * Calendar fields are instead compared with the current time, using a one-minute margin either
	 * side.
	 */
	@Test
	public void maxMin() {
		// String 按字符串与 value 比较
		assertEquals("[hi, lo]", check(bean("ab", null, "51", "1")).toString());
		// Date/Calendar 不看 value：Max 要求不晚于现在，Min 要求不早于现在
		long now = System.currentTimeMillis();
		TestdBean b = bean("ab", null, "5", "2");
		b.past = new Date(now - 60000);
		b.future = Calendar.getInstance();
		b.future.setTimeInMillis(now + 60000);
		assertEquals("[]", check(b).toString());
		// Swapping the offsets puts past a minute in the future and future a minute in the past,
		// so both fail.
		b.past = new Date(now + 60000);
		b.future.setTimeInMillis(now - 60000);
		assertEquals("[future, past]", check(b).toString());
	}

	@Test
	public void nullPasses() {
		// 未设置的可选字段通过 Max、Min、Pattern 校验
		TestdBean b = bean("ab", null, null, null);
		assertEquals("[]", check(b).toString());
		b.word = null;
		assertEquals("[]", check(b).toString());
	}
}
