/*
 * Checks request filtering over HTTP. It covers which methods are refused with 405 and which
 * security headers are added. It also covers rejection of tag-like values, sensitive words and
 * Referer hosts other than the local one, and how the chosen language is kept in the session, a
 * cookie and the Content-Language header. A rejected page request gives a 500 error page; a
 * rejected Ajax request gives the EXCEPTION JSON result.
 */
package com.mellavex.eweb;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/**
 * HttpMethodFilter、FilterSecurityCheck 与区域解析
 */
public class SecurityTest extends WebTestBase {

	/**
	 * Header that marks a request as Ajax, which switches error answers to JSON.
	 */
	private static final String AJAX = "X-Requested-With";

	@Test
	public void putAnswers405() throws Exception {
		// Sends an empty body with a Content-Type, so only the method causes the 405.
		assertEquals(405, send("PUT", "/main/index.do", "text/plain", new byte[0]).status);
	}

	@Test
	public void allowedMethods() throws Exception {
		assertEquals(200, get("/main/index.do").status);
		assertEquals(200, post("/main/index.do", "a=1").status);
		for (String m : new String[] { "DELETE", "HEAD", "OPTIONS" }) {
			// The method name is the assertion message, so a failure names the method that got
			// through.
			assertEquals(m, 405, send(m, "/main/index.do", null, null).status);
		}
	}

	@Test
	public void securityFilter() throws Exception {
		// 配置的响应头
		Response r = get("/main/index.do");
		assertEquals("SAMEORIGIN", r.header("X-Frame-Options"));
		assertEquals("1; mode=block", r.header("X-XSS-Protection"));
		assertEquals("nosniff", r.header("X-Content-Type-Options"));
		// 含标签的参数被拒绝：页面请求到错误页，Ajax 请求得到 JSON
		r = get("/main/index.do?w=%3Cb%3E");
		assertEquals(500, r.status);
		assertTrue(r.body().contains("请求参数[w]中的参数值含有非法标签格式。"));
		r = get("/main/index.do?w=%3Cb%3E", AJAX, "XMLHttpRequest");
		assertEquals("EXCEPTION", r.header("X-ESEN-HEADER-RESULT"));
		assertTrue(r.body().contains("\"message\":\"请求参数[w]中的参数值含有非法标签格式。\""));
		// 敏感词
		r = get("/main/index.do?w=echo", AJAX, "XMLHttpRequest");
		assertTrue(r.body().contains("含有敏感词"));
		// 别的主机的 Referer 被拒绝，本机的可以
		r = get("/main/index.do", "Referer", "http://other.example/x");
		assertEquals(500, r.status);
		assertTrue(r.body().contains("Referer和请求地址不一致"));
		// A Referer with the test server's own host and port is accepted.
		assertEquals(200, get("/main/index.do", "Referer", "http://localhost:" + port + "/").status);
		// 主机名只是以本机名开头也不行
		assertEquals(500, get("/main/index.do", "Referer", "http://localhost.example/x").status);
		// 同名参数的每个值都检查
		assertEquals(500, get("/main/index.do?w=a&w=%3Cb%3E").status);
	}

	/** 参数 w 的值在 /testa/echo.do 上能否通过 */
	private boolean passes(String w) throws Exception {
		// A value counts as passing only on status 200; any other status is a rejection.
		return get("/testa/echo.do?w=" + w).status == 200;
	}

	@Test
	public void securityFilterRules() throws Exception {
		// a<b, x>, and a newline followed by <script are treated as tags, and EXIT as a sensitive
		// word. 1<2, 2>1 and the near spelling ech0 pass.
		assertFalse(passes("a%3Cb"));
		assertFalse(passes("x%3E"));
		assertFalse(passes("%0A%3Cscript"));
		assertFalse(passes("EXIT"));
		assertTrue(passes("1%3C2"));
		assertTrue(passes("2%3E1"));
		assertTrue(passes("ech0"));
		// securityfilter.json 让 /testa/echo.do 的参数 v 不受检查
		Response r = get("/testa/echo.do?v=%3Cb%3Eecho");
		assertEquals(200, r.status);
		assertTrue(r.body().contains("v:<b>echo"));
		// 只检查 .do 请求
		assertEquals(200, get("/index.html?w=%3Cb%3E").status);
	}

	@Test
	public void localeOfSession() throws Exception {
		Response r = get("/testa/locale.do");
		assertTrue(r.body().contains("locale:zh_CN"));
		// Keeps only the name=value part of the session cookie, to send it back.
		String session = r.header("Set-Cookie").split(";")[0];
		r = get("/testa/locale.do?lang=en", "Cookie", session);
		// 会话和 LocaleContext 都改了，cookie 也写了
		assertTrue(r.body().contains("locale:en,en"));
		// getHeaderField returns just one Set-Cookie value, so the full list is read to find the
		// language cookie.
		List<String> cookies = r.conn.getHeaderFields().get("Set-Cookie");
		assertTrue(cookies.toString().contains("esen.user.lang=en"));
		assertTrue(get("/testa/locale.do", "Cookie", session).body().contains("locale:en"));
		assertEquals("en", get("/main/index.do", "Cookie", session).header("Content-Language"));
		// A request without the session gets the default, zh-CN.
		assertEquals("zh-CN", get("/main/index.do").header("Content-Language"));
		// 新会话用 cookie 中保存的语言
		assertTrue(get("/testa/locale.do", "Cookie", "esen.user.lang=en").body().contains("locale:en"));
		// 语言跟着会话走，不跟着 Tomcat 的线程走
		for (int i = 0; i < 12; i++) {
			// Twelve rounds alternate a session request with a session-less one. The session-less
			// call must still answer zh_CN every time.
			assertTrue(get("/eweb/i18n.do?action=getLang", "Cookie", session).body().contains("\"lang\":\"en\""));
			assertTrue(get("/eweb/i18n.do?action=getLang").body().contains("\"lang\":\"zh_CN\""));
		}
	}

	@Test
	public void unsupportedLocale() throws Exception {
		// 不支持的语言存入会话，解析时退回到 zh_CN
		Response r = get("/testa/locale.do?lang=fr");
		// Both reported locales are zh_CN, so fr is stored but resolves to the default.
		assertTrue(r.body().contains("locale:zh_CN,zh_CN"));
	}
}
