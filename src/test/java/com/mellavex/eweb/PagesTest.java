/*
 * Requests the main frame, home page, title page and error pages over HTTP and checks fragments of
 * the returned HTML or JSON. welcome sends a filter id in the X-Testa-Filter header so the test
 * filter can drop one navigation entry. has then looks for an entry's id in the JSON that is
 * embedded, escaped, in the page. The error tests compare the HTML error page with the JSON answer
 * given to Ajax and non-page requests.
 */
package com.mellavex.eweb;

import static org.junit.Assert.*;

import com.mellavex.eweb.freemarker.FreeMarkerPageFuncs;

import org.junit.Test;

/**
 * 主框架、首页内容、标题页、错误页
 */
public class PagesTest extends WebTestBase {

	/**
	 * An iPhone user agent, used to get the mobile error layout, which has no 404 image.
	 */
	private static final String PHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 14_0 like Mac OS X)";

	/** 主框架的导航条目，filterId 交给 TestaMainFrameFilter 滤掉 */
	private String welcome(String filterId) throws Exception {
		// Tests pass "none" when every navigation entry should remain.
		Response r = get("/welcome.do", "X-Testa-Filter", filterId);
		assertEquals(200, r.status);
		return r.body();
	}

	private static boolean has(String page, String id) {
		// The entries sit inside a JS string, so each quote is preceded by a backslash. For id
		// "index" the search text is backslash-quote id backslash-quote colon backslash-quote
		// index backslash-quote.
		return page.contains("\\\"id\\\":\\\"" + id + "\\\"");
	}

	@Test
	public void welcomeListsMainframeEntries() throws Exception {
		String all = welcome("none");
		assertTrue(has(all, "index") && has(all, "pages") && has(all, "titlepage"));
		assertTrue(all.contains("\\\"caption\\\":\\\"首页\\\""));
		assertTrue(all.contains("<img id=\"logo\" src=\"eweb/main/images/logo.gif\""));
		assertTrue(all.contains("<script src=\"/eweb/main/mainframe.js\"></script>"));
		// Filtering "index" removes only that entry; titlepage, which belongs to the pages group,
		// stays.
		String filtered = welcome("index");
		assertFalse(has(filtered, "index"));
		assertTrue(has(filtered, "titlepage"));
	}

	@Test
	public void mainframeNestedItems() throws Exception {
		// 组中的条目都被滤掉时组也不再列出
		String noTitle = welcome("titlepage");
		assertTrue(has(noTitle, "index"));
		assertFalse(has(noTitle, "pages"));
		// 滤掉组时其中的条目一起去掉
		String noPages = welcome("pages");
		assertFalse(has(noPages, "titlepage"));
		assertTrue(has(noPages, "index"));
	}

	@Test
	public void indexAndTitlePage() throws Exception {
		Response r = get("/main/index.do");
		assertEquals(200, r.status);
		assertTrue(r.body().contains("<a href=\"../welcome.do\">"));
		// A url with a single ../ is accepted and copied into the frame's src attribute.
		r = get("/eweb/titlepage.do?title=Hi&url=../main/index.do");
		assertEquals(200, r.status);
		assertTrue(r.body().contains("<h1 id=\"title\">Hi</h1>"));
		assertTrue(r.body().contains("src=\"../main/index.do\""));
		// ../../ 被拒绝，非页面请求由 GeneralHandlerExceptionResolver 以 JSON 回答
		r = get("/eweb/titlepage.do?title=Hi&url=../../x");
		// A rejected url shows up as the EXCEPTION result header, with a JSON body that has status
		// 500 and repeats the offending value.
		assertEquals("EXCEPTION", r.header("X-ESEN-HEADER-RESULT"));
		assertTrue(r.body().contains("\"status\":500"));
		assertTrue(r.body().contains("../../x"));
	}

	@Test
	public void titlePageRules() throws Exception {
		// 标题按 escape 编码解码；只有一级 ../ 可以
		Response r = get("/eweb/titlepage.do?title=%25u4F60&url=../x");
		// %25u4F60 arrives as %u4F60 after HTTP decoding, and the escape-style decode then yields
		// one character. So the title is decoded twice.
		assertTrue(r.body().contains("<h1 id=\"title\">你</h1>"));
		assertTrue(r.body().contains("src=\"../x\""));
		// url 解码后再检查
		r = get("/eweb/titlepage.do?title=Hi&url=..%252F..%252Fx");
		assertEquals("EXCEPTION", r.header("X-ESEN-HEADER-RESULT"));
		r = get("/eweb/titlepage.do?title=a;b&url=x");
		assertEquals("EXCEPTION", r.header("X-ESEN-HEADER-RESULT"));
		assertTrue(r.body().contains("分号"));
	}

	@Test
	public void unknownDoGivesErrorPage() throws Exception {
		Response r = get("/testa/nothing.do");
		// The desktop page shows the 404 image, while the phone page shows only a text paragraph.
		assertEquals(404, r.status);
		assertTrue(r.body().contains("/eweb/sysmgr/images/error/404.gif"));
		assertTrue(r.body().contains("您所请求的页面不存在。"));
		r = get("/testa/nothing.do", "User-Agent", PHONE);
		assertEquals(404, r.status);
		assertTrue(r.body().contains("<p id=\"errormsg\">您所请求的页面不存在。</p>"));
		assertFalse(r.body().contains("404.gif"));
	}

	@Test
	public void errorPageBranches() throws Exception {
		// 安全过滤开启时不显示 userAgent
		assertTrue(get("/testa/nothing.do", "User-Agent", "testa-agent").body().contains("<p id=\"useragent\"></p>"));
		// 页面抛出的异常到错误页时被 spring 包了一层：500 图标，带堆栈
		Response r = get("/testa/throw.do?ex=biz");
		assertEquals(500, r.status);
		assertTrue(r.body().contains("error/500.gif"));
		assertTrue(r.body().contains("BusinessLogicException: testa biz"));
		assertTrue(r.body().contains("var errorDetail"));
		// Ajax 请求由 GeneralHandlerExceptionResolver 回答 JSON
		r = get("/testa/throw.do?ex=biz", "X-Requested-With", "XMLHttpRequest");
		assertEquals("EXCEPTION", r.header("X-ESEN-HEADER-RESULT"));
		assertTrue(r.body().contains("\"message\":\"testa biz\""));
		// exception 属性中的业务异常：简单图标，不带堆栈
		r = get("/testa/throw.do?ex=biz&fwd=1");
		assertEquals(500, r.status);
		assertTrue(r.body().contains("error/simple_exception.gif"));
		assertTrue(r.body().contains("<p id=\"errortext\">testa biz</p>"));
		assertFalse(r.body().contains("var errorDetail"));
		// 权限异常：权限图标，带堆栈
		r = get("/testa/throw.do?ex=perm&fwd=1");
		assertTrue(r.body().contains("error/simple_permission_exception.gif"));
		assertTrue(r.body().contains("var errorDetail"));
		// 其它异常：500 图标
		r = get("/testa/throw.do?ex=other&fwd=1");
		assertTrue(r.body().contains("error/500.gif"));
		assertTrue(r.body().contains("testa state"));
		// 渲染时出错的模板：也是错误页
		r = get("/testa/throw.do?ex=ftl");
		assertEquals(500, r.status);
		assertTrue(r.body().contains("error/500.gif"));
	}

	@Test
	public void errorMessageOfExceptionWithoutMessage() {
		// A null message gives an empty string. A message that starts with the class name and ": "
		// has that prefix removed, leaving x.
		assertEquals("", FreeMarkerPageFuncs.getErrorMessage2Html(new NullPointerException()));
		assertEquals("x", FreeMarkerPageFuncs.getErrorMessage2Html(new IllegalStateException("java.lang.IllegalStateException: x")));
	}
}
