/*
 * Checks how responses are written: Action_Js results of each type, the status/data wrapping of
 * response bodies, exceptions turned into a status and message, and header-only output when rest
 * results are off. It also covers the checkOper and setException rules of ApiResultObj and
 * RestResultInfo. restResultOff changes a system property and re-runs RestResultMgr.init. In
 * finally it clears the property and runs init again, so later requests see wrapping turned back
 * on.
 */
package com.mellavex.eweb.testd;

import static org.junit.Assert.*;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.Test;

import com.mellavex.eweb.WebTestBase;
import com.mellavex.eweb.result.ApiResultObj;
import com.mellavex.eweb.result.RestResultInfo;
import com.mellavex.eweb.result.RestResultMgr;
import com.mellavex.eweb.webinit.EsenWebMvcConfigurer;
import com.mellavex.exception.NoLoginedException;
import com.mellavex.exception.PermissionDenyException;

/** Action_Js、@ResponseBody 的包装、异常处理和 ClientResult 的输出 */
public class ResultTest extends WebTestBase {

	JSONObject json(String path) throws Exception {
		// A body that is not a JSON object throws JSONException here, so a wrongly unwrapped
		// response fails the test.
		return new JSONObject(get(path).body());
	}

	@Test
	public void actionJs() throws Exception {
		// String 返回值作为视图名
		Response r = get("/testd/js.do?action=VIEW");
		assertTrue(r.body().contains("<h1>eweb</h1>"));
		// A view result still sets the OK result header, even though the body is rendered HTML.
		assertEquals("OK", r.header("X-ESEN-HEADER-RESULT"));
		// Map、List 写成 json 并包装；参数里传入了 request、response 和（已置为 OK 的）ClientResult
		r = get("/testd/js.do?action=map&p=x");
		assertEquals("OK", r.header("X-Testd"));
		// Map results are sent as text/x-json, and the map goes inside data with status 200.
		assertTrue(r.header("Content-Type").startsWith("text/x-json"));
		assertEquals("{\"status\":200,\"data\":{\"p\":\"x\"}}", r.body());
		assertEquals("[1,\"b\"]", json("/testd/js.do?action=list").get("data").toString());
		// JSONObject、JSONArray 原样写出
		assertEquals("{\"status\":200,\"data\":{\"name\":\"zz\"}}", get("/testd/js.do?action=json").body());
		assertEquals("{\"status\":200,\"data\":[\"a\",\"b\"]}", get("/testd/js.do?action=array").body());
		// Document 直接写 xml，不包装
		r = get("/testd/js.do?action=doc");
		assertTrue(r.header("Content-Type").startsWith("text/xml"));
		assertTrue(r.body().endsWith("?><testd/>"));
		// BusinessLogicException：status 500，不带堆栈
		JSONObject o = json("/testd/js.do?action=err&m=bad%0Aline");
		assertEquals(500, o.getInt("status"));
		assertEquals("bad line", o.getString("message"));
		assertFalse(o.has("error"));
	}

	/**
	 * The action prints ab and flushes before returning. The body must be exactly one wrapper with
	 * ab as data, with no raw ab ahead of it.
	 */
	@Test
	public void actionJsFlushedWriter() throws Exception {
		// 中途 flush 过的内容只输出一次
		assertEquals("{\"status\":200,\"data\":\"ab\"}", get("/testd/js.do?action=flush").body());
	}

	@Test
	public void restResultOff() throws Exception {
		RestResultMgr mgr = EsenWebMvcConfigurer.getApplicaContext().getBean(RestResultMgr.class);
		// init runs after the property is set so the manager reads the new value. The same pair,
		// clear then init, in finally restores the default.
		System.setProperty(RestResultMgr.RESTRESULT_KEY, "false");
		try {
			mgr.init();
			assertEquals("{\"p\":\"x\"}", get("/testd/js.do?action=map&p=x").body());
			// 消息放在头里：换行变空格、escape 后截到 3072 个字符；不输出内容
			StringBuilder m = new StringBuilder("a b\n");
			// The message becomes a%20b%20 (newline turned into a space, 8 characters) followed by
			// 1000 copies of %u4E2D (6 characters each). That is 6008 characters, which the header
			// cuts to exactly 3072.
			for (int i = 0; i < 1000; i++)
				m.append('中');
			String form = "action=err&m=" + URLEncoder.encode(m.toString(), "UTF-8");
			// Sent as a UTF-8 form POST, so the long parameter travels in the body instead of the
			// query string.
			Response r = send("POST", "/testd/js.do", "application/x-www-form-urlencoded; charset=UTF-8", form.getBytes("UTF-8"));
			assertEquals("EXCEPTION", r.header("X-ESEN-HEADER-RESULT"));
			String h = r.header("X-ESEN-HEADER-MESSAGE");
			assertEquals(3072, h.length());
			assertTrue(h.startsWith("a%20b%20%u4E2D%u4E2D"));
			// With wrapping off, the error goes only into headers and the body is empty.
			assertEquals(0, r.bytes.length);
			// 短消息不截断
			r = get("/testd/js.do?action=err&m=x%2Cy");
			// m decodes to x,y, and the header shows the comma escaped as %2C.
			assertEquals("x%2Cy", r.header("X-ESEN-HEADER-MESSAGE"));
		} finally {
			System.clearProperty(RestResultMgr.RESTRESULT_KEY);
			mgr.init();
		}
		// After the restore, wrapping reports as on again.
		assertTrue(RestResultMgr.isStartRestResult());
	}

	@Test
	public void responseBodyWrap() throws Exception {
		assertEquals("{\"status\":200,\"data\":\"abc\"}", get("/testd/str?s=abc").body());
		// json 文本作为对象放入 data，数字仍是字符串
		assertEquals(1, json("/testd/str?s=%7B%22a%22:1%7D").getJSONObject("data").getInt("a"));
		// The text {"a":1} from the previous request was placed in data as an object, but 12 is
		// not turned into a number and stays the string "12".
		assertEquals("12", json("/testd/str?s=12").get("data"));
		assertEquals(1, json("/testd/map").getJSONObject("data").getInt("a"));
		// ApiResultObj
		assertEquals("{\"data\":{\"uid\":\"u1\"},\"status\":200}", json("/testd/api?oper=2").toString());
		// oper 3 is rejected by checkOper, giving status 500 with no data and a message that
		// contains the bad value.
		JSONObject o = json("/testd/api?oper=3");
		assertEquals(500, o.getInt("status"));
		assertTrue(o.getString("message").contains("3"));
		assertFalse(o.has("data"));
		// RestResultInfo 不包装，异常写成堆栈文本
		o = json("/testd/rest");
		// RestResultInfo is written as is, with the 403 that a PermissionDenyException maps to.
		assertEquals(403, o.getInt("status"));
		assertEquals("denied", o.getString("message"));
		// The error field holds the stack trace text, beginning with the exception class name and
		// its message.
		assertTrue(o.getString("error").startsWith(PermissionDenyException.class.getName() + ": denied\n\tat "));
	}

	@Test
	public void exceptionResolver() throws Exception {
		Response r = get("/testd/ble");
		assertEquals("EXCEPTION", r.header("X-ESEN-HEADER-RESULT"));
		JSONObject o = new JSONObject(r.body());
		assertEquals(500, o.getInt("status"));
		assertEquals("ble msg", o.getString("message"));
		assertTrue(o.getString("error").contains("BusinessLogicException"));
		// A feign RetryableException is expected to become a fixed message with no error field,
		// unlike the BusinessLogicException from /testd/ble, which carries one.
		o = json("/testd/retry");
		assertEquals(500, o.getInt("status"));
		assertEquals("远程服务器无法访问", o.getString("message"));
		assertFalse(o.has("error"));
		// 控制器参数里得到 ClientResult
		r = get("/testd/cr");
		assertEquals("ERROR", r.header("X-ESEN-HEADER-RESULT"));
		assertEquals("cr msg", new JSONObject(r.body()).getString("message"));
	}

	@Test
	public void apiResultObjCheckOper() {
		ApiResultObj a = new ApiResultObj();
		// 1 and 2 are valid opers: checkOper returns false and leaves no error. An empty string,
		// or 0, 3 or x, returns true with a detail naming the problem.
		assertFalse(a.checkOper("1"));
		assertFalse(a.checkOper("2"));
		assertFalse(a.isError());
		assertTrue(a.checkOper(""));
		assertTrue(a.isError());
		assertEquals("缺少必要参数oper", a.getDetail());
		for (String s : new String[] { "0", "3", "x" }) {
			a = new ApiResultObj();
			assertTrue(a.checkOper(s));
			assertEquals("error", a.getStatus());
			assertEquals("参数oper非法，不支持的操作类型：" + s, a.getDetail());
		}
	}

	@Test
	public void restResultInfoStatus() {
		// Each row pairs an exception with its expected status: null pointer and illegal argument
		// give 400, permission 403, not logged in 401, anything else 500.
		Object[][] cases = { { new NullPointerException("n"), 400 }, { new IllegalArgumentException("i"), 400 },
				{ new PermissionDenyException("k", "p"), 403 }, { new NoLoginedException("k", "l"), 401 }, { new RuntimeException("r"), 500 } };
		for (Object[] c : cases) {
			RestResultInfo<String> r = new RestResultInfo<String>();
			r.setException((Throwable) c[0]);
			assertEquals(c[1], r.getStatus());
			assertEquals(((Throwable) c[0]).getMessage(), r.getMessage());
		}
		// 已有的消息不被覆盖
		RestResultInfo<String> r = new RestResultInfo<String>();
		// A message set before setException is kept, and the exception's own message is not used.
		r.setMessage("m");
		r.setException(new RuntimeException("r"));
		assertEquals("m", r.getMessage());
	}
}
