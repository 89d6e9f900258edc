/*
 * Checks three pieces against the web server started by WebTestBase: Filter_XUI under /teste/xui,
 * JavaScript merging through ActionQueryJs at /teste/js, and multipart reading through
 * HttpServletRequestEx. The two nested controllers echo what the request wrapper parsed as one
 * string joined with '|', and each test compares that string. The last test builds the wrapper on
 * a Spring mock request, so it runs without going through the server.
 */
package com.mellavex.eweb.teste;

import static org.junit.Assert.*;

import com.mellavex.eweb.WebTestBase;
import com.mellavex.eweb.action.ActionQueryJs;
import com.mellavex.eweb.upload.HttpServletRequestEx;
import com.mellavex.util.StmFunc;

import java.util.Arrays;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Filter_XUI、合并 js 的 ActionQueryJs、读 multipart 表单的 HttpServletRequestEx
 */
public class XuiTest extends WebTestBase {

	/**
	 * The body is empty, so everything /teste/js does is inherited from ActionQueryJs; js() below
	 * calls it as /teste/js.do.
	 */
	@Controller
	@RequestMapping("/teste/js")
	public static class TesteQueryJs extends ActionQueryJs {
	}

	@Controller
	public static class TesteUpload {
		@RequestMapping("/teste/upload")
		@ResponseBody
		public String upload(HttpServletRequest req) throws Exception {
			HttpServletRequestEx ex = new HttpServletRequestEx(req);
			FileItem f = ex.getFile("f");
			// Joins the text field, the client file name and the file content decoded as UTF-8,
			// e.g. "张三|a.txt|hello" in multipartRequest.
			return ex.getParameter("name") + "|" + f.getName() + "|" + new String(StmFunc.stm2bytes(f.getInputStream()), "UTF-8");
		}

		@RequestMapping("/teste/uploadfiles")
		@ResponseBody
		public String files(HttpServletRequest req) throws Exception {
			HttpServletRequestEx ex = new HttpServletRequestEx(req);
			// A sorted set makes the result independent of the order getFiles returns, e.g.
			// "[a.txt, b.txt]".
			TreeSet<String> names = new TreeSet<String>();
			for (FileItem f : ex.getFiles())
				names.add(f.getName());
			return names + "|" + Arrays.toString(ex.getParameterValues("k"));
		}
	}

	@Test
	public void filterXui() throws Exception {
		// The expected text comes from the /eui/sys.jsp branch in TesteServlets, which shows that
		// Filter_XUI forwarded there and that the original URI was kept as the forward attribute.
		assertEquals("sys.jsp sysjs= from /teste/xui/eui/sys.js", get("/teste/xui/eui/sys.js").body());
		Response r = get("/teste/xui/xui.css");
		assertTrue(r.header("Content-Type").startsWith("text/css"));
		// Passing the body as the message shows the whole CSS when the theme import is missing.
		assertTrue(r.body(), r.body().contains("@import \"/eui/themes/coolblue/_components.css\";"));
		// A path Filter_XUI does not serve falls through to the chain lambda in TesteServlets,
		// which prints "chain".
		assertEquals("chain", get("/teste/xui/a.txt").body());
	}

	/** 合并 js 的结果（运行期为 gzip） */
	private String js(String get) throws Exception {
		Response r = get("/teste/js.do?get=" + get);
		// Checks the header before decoding, so the helper works whether or not the response is
		// compressed.
		return "gzip".equals(r.header("Content-Encoding")) ? r.gunzip() : r.body();
	}

	@Test
	public void queryJsMerges() throws Exception {
		// Files come out in the order listed, each followed by its own newline.
		assertEquals("var a=1;\nvar b=2;\n", js("teste/a.js,teste/b.js"));
	}

	@Test
	public void queryJsPathRule() throws Exception {
		// 跳出 web 根目录的文件被略过，不跳出的 .. 可以；首项为目录时和其后的文件名合起来判断
		assertEquals("var b=2;\n", js("../teste/a.js,teste/../teste/b.js"));
		// "teste/" prefixes the next name, so a.js is read as teste/a.js, while ../../teste/b.js
		// resolves above the root from teste/ and is dropped.
		assertEquals("var a=1;\n", js("teste/,a.js,../../teste/b.js"));
	}

	@Test
	public void multipartRequest() throws Exception {
		Response r = multipart("/teste/upload.do", part("name", null, "张三") + part("f", "a.txt", "hello"));
		assertEquals("张三|a.txt|hello", r.body());
	}

	/** 同名的两个字段 k 和同名的两个文件 f */
	private static final String REPEATED_NAMES = part("k", null, "1") + part("k", null, "2") + part("f", "a.txt", "a.txt") + part("f", "b.txt", "b.txt");

	@Test
	public void multipartRepeatedNames() throws Exception {
		Response r = multipart("/teste/uploadfiles.do", REPEATED_NAMES);
		assertEquals("[a.txt, b.txt]|[1, 2]", r.body());
	}

	@Test
	public void multipartParsedByFileUpload() throws Exception {
		// 没有 servlet 的 part 时由 commons-fileupload 解析
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/teste/upload.do");
		req.setContentType(MULTIPART);
		req.setContent(multipartBody(REPEATED_NAMES));
		HttpServletRequestEx ex = new HttpServletRequestEx(req);
		// getParameter gives the first of the repeated values ("1"), and both files named f are
		// counted (2).
		assertEquals("1|[1, 2]|2", ex.getParameter("k") + "|" + Arrays.toString(ex.getParameterValues("k")) + "|" + ex.getFiles().length);
	}
}
