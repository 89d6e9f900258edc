/*
 * Exercises /redir.do and /oem.do. /redir.do reports the session cookie or redirects with a given
 * session id. /oem.do, depending on its parameters, runs an Action_Js subclass, renders a
 * template, forwards to a url or downloads a web resource. The download tests write files into the
 * servlet context's real directory and delete them in finally blocks.
 */
package com.mellavex.eweb.action;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.ServletContext;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.mellavex.eweb.WebTestBase;

/**
 * /redir.do 与 /oem.do
 */
public class RedirOemTest extends WebTestBase {

	@Autowired
	private ServletContext servletContext;

	@Test
	public void redirPrintsSessionIdOrSetsCookieAndRedirects() throws Exception {
		Response r = get("/redir.do");
		String cookie = r.header("Set-Cookie");
		// Without parameters, the body is the session cookie as name=value, matching Set-Cookie up
		// to its first semicolon.
		assertEquals(r.body(), cookie.substring(0, cookie.indexOf(';')));
		assertTrue(r.body().matches("JSESSIONID=\\w+"));

		r = get("/redir.do?JSESSIONID=testb123&url=testb.html");
		assertEquals(302, r.status);
		assertTrue(r.header("Location").endsWith("/testb.html"));
		// Some Set-Cookie value must equal JSESSIONID=testb123 exactly, with no attributes.
		assertTrue(r.conn.getHeaderFields().get("Set-Cookie").contains("JSESSIONID=testb123"));
	}

	@Test
	public void redirBranches() throws Exception {
		// 没有 url 时转到 index.do
		Response r = get("/redir.do?JSESSIONID=testb1");
		assertEquals(302, r.status);
		assertTrue(r.header("Location").endsWith("/index.do"));
		// url 中有回车换行：不重定向，也不会多出响应头
		r = get("/redir.do?JSESSIONID=testb1&url=a%0d%0aX-Testb:%201");
		// A CR LF in url must neither cause a redirect nor add an X-Testb header.
		assertNotEquals(302, r.status);
		assertNull(r.header("X-Testb"));
	}

	@Test
	public void oemRunsClassOrViewOrDownload() throws Exception {
		// cls：执行 Action_Js 的子类，action_hello 返回的 Map 写成 json
		Response r = get("/oem.do?cls=com.mellavex.eweb.testb.TestbOemJs&action=hello&who=b1");
		assertEquals(200, r.status);
		assertEquals("OK", r.header("X-ESEN-HEADER-RESULT"));
		// The check uses contains, so other fields around the JSON map do not matter.
		assertTrue(r.body(), r.body().contains("{\"hello\":\"b1\"}"));

		// url=xxx.ftl：显示该模板
		r = get("/oem.do?url=testb/oem.ftl&who=b2");
		assertEquals("testb view b2", r.body().trim());

		// dl：web 目录中的资源，contenttype 设定类型
		File f = new File(servletContext.getRealPath("/"), "testb-dl.txt");
		Files.write(f.toPath(), "testb dl".getBytes());
		try {
			r = get("/oem.do?dl=/testb-dl.txt&contenttype=text/x-testb");
			assertEquals("testb dl", r.body());
			assertEquals("text/x-testb", r.header("Content-Type"));
		} finally {
			f.delete();
		}
	}

	/** 不是 Action_Js 的类 */
	public static class TestbNotAction {
		/**
		 * Counts constructor calls, so the test can check that the class was never created; it is
		 * static and never reset.
		 */
		static int made;

		public TestbNotAction() {
			made++;
		}
	}

	@Test
	public void oemBranches() throws Exception {
		// cls 不是 Action_Js 的子类时不创建它
		assertEquals(500, get("/oem.do?cls=" + TestbNotAction.class.getName()).status);
		assertEquals(0, TestbNotAction.made);
		// dl 不能下载 WEB-INF 下的文件
		File f = new File(servletContext.getRealPath("/"), "WEB-INF/testb-dl.txt");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "testb dl".getBytes());
		try {
			assertEquals(404, get("/oem.do?dl=/WEB-INF/testb-dl.txt").status);
		} finally {
			f.delete();
		}
		// jsp 优先于 url
		Response r = get("/oem.do?jsp=testb/oem.ftl&url=none.ftl&who=b3");
		assertEquals("testb view b3", r.body().trim());
		// 不是 ftl 的 url 转发过去
		r = get("/oem.do?url=/index.html");
		assertEquals(200, r.status);
		assertTrue(r.body().contains("<h1>eweb</h1>"));
	}
}
