/*
 * Tests the i18n actions, /resource/ forwarding, the /vfs/ path and static resources through real
 * requests. loadLang asserts that the language data is gzip-encoded, so callers unzip it before
 * parsing the JSON. The vfs test writes files under VFS_ROOT, the directory the base class passes
 * to the application, before requesting them.
 */
package com.mellavex.eweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * 多语言、/resource/、/vfs/ 和静态资源
 */
public class WebResourcesTest extends WebTestBase {

	private Response loadLang() throws Exception {
		Response r = get("/eweb/i18n.do?action=loadLang");
		assertEquals(200, r.status);
		assertEquals("gzip", r.header("Content-Encoding"));
		return r;
	}

	@Test
	public void i18n() throws Exception {
		// Expects exactly three supported languages, with zh_CN first and en last.
		JSONArray langs = new JSONObject(get("/eweb/i18n.do?action=getSupportLang").body()).getJSONArray("data");
		assertEquals(3, langs.length());
		assertEquals("zh_CN", langs.getJSONObject(0).getString("id"));
		assertEquals("en", langs.getJSONObject(2).getString("id"));
		assertEquals("zh_CN", new JSONObject(get("/eweb/i18n.do?action=getLang").body()).getJSONObject("data").getString("lang"));

		JSONObject json = new JSONObject(loadLang().gunzip());
		assertTrue(json.getJSONObject("ES.COMMON").has("PAGENOTEXIT"));
		// 半小时内的 If-Modified-Since：304
		Response r = get("/eweb/i18n.do?action=loadLang", "If-Modified-Since", RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(1)));
		assertEquals(304, r.status);
	}

	@Test
	public void i18nKeyFilter() throws Exception {
		// i18n/messages_zh.properties：com.mellavex 开头的 key 只保留 .xml 结尾的，其余按最后一个 . 分组
		JSONObject json = new JSONObject(loadLang().gunzip());
		// TESTC.K shows a plain key split at its last dot into group TESTC and key K.
		assertEquals("v", json.getJSONObject("TESTC").getString("K"));
		// Only the .xml key survives: it is grouped as com.mellavex.testc.k with key xml, and no
		// com.mellavex.testc group is left.
		assertFalse(json.has("com.mellavex.testc"));
		assertEquals("y", json.getJSONObject("com.mellavex.testc.k").getString("xml"));
	}

	@Test
	public void resourceForward() throws Exception {
		Response r = get("/resource/testc_named?a=1");
		assertEquals(302, r.status);
		String loc = r.header("Location");
		// The redirect keeps the original query and adds rid and forwardwith=resource.
		assertTrue(loc, loc.contains("/testc/res.do?") && loc.contains("a=1") && loc.contains("rid=testc_named")
				&& loc.contains("forwardwith=resource"));
		// Following the Location by its path, the action answers fwd plus the rid; called
		// directly, it answers exec.
		assertEquals("fwd:testc_named", get(loc.substring(loc.indexOf("/testc/"))).body());
		assertEquals("exec", get("/testc/res.do").body());
	}

	@Test
	public void resourceLookup() throws Exception {
		// 前缀、正则
		assertTrue(get("/resource/testcpre_x").header("Location").contains("/testc/res.do?forwardwith=resource&rid=testcpre_x"));
		assertTrue(get("/resource/testcre_12").header("Location").contains("/testc/res.do?forwardwith=resource&rid=testcre_12"));
		// 不认识的 rid
		Response r = get("/resource/testcre_x");
		assertEquals(302, r.status);
		assertTrue(r.header("Location").endsWith("/esmain/error.do?code=404&url=/resource/testcre_x"));
		// 含 .. 的 rid 被拒绝
		r = get("/resource/testc..x");
		// An rid containing .. is refused with 500 and is not redirected.
		assertEquals(500, r.status);
		assertNull(r.header("Location"));
	}

	@Test
	public void vfs() throws Exception {
		// Files go under root/ because the /vfs/root/... paths below resolve inside VFS_ROOT.
		File portals = new File(VFS_ROOT, "root/portals");
		File other = new File(VFS_ROOT, "root/testc");
		portals.mkdirs();
		other.mkdirs();
		Files.write(new File(portals, "testc.css").toPath(), ".c{}".getBytes());
		Files.write(new File(other, "s.txt").toPath(), "secret".getBytes());

		Response r = get("/vfs/root/portals/testc.css");
		assertEquals(200, r.status);
		assertEquals(".c{}", r.body());
		assertTrue(r.header("Content-Type").startsWith("text/css"));
		// 不在公开目录中，没有人登录：不输出
		assertEquals(0, get("/vfs/root/testc/s.txt").bytes.length);
		assertEquals(401, get("/vfs/root/testc/s.txt").status); // 没有登录
		assertEquals(404, get("/vfs/root/portals/testc_none.css").status);
	}

	@Test
	public void staticResources() throws Exception {
		// 从最后一个 /eui/ 起转发
		Response r = get("/testc/x/eui/testc/e.js");
		assertEquals(200, r.status);
		assertTrue(r.body().contains("\"eui\""));
		// 运行模式下 .js 声明 gzip 编码
		assertEquals("gzip", r.header("Content-Encoding"));
		// overwrite 下的文件优先
		assertTrue(get("/testc/o.js").body().contains("\"over\""));
		// In runtime mode, b.css is sent uncompressed even when gzip is accepted.
		r = get("/testc/b.css", "Accept-Encoding", "gzip");
		assertNull(r.header("Content-Encoding"));
		assertTrue(r.body().contains(".testc"));
	}

	@Test
	public void extCss() throws Exception {
		// ext.css 由 XUIServlet 生成：引入 ext 样式和默认皮肤
		Response r = get("/testc/ext.css");
		assertEquals(200, r.status);
		assertTrue(r.body(), r.body().contains("@import \"/eui/third/ext/resources/css/xtheme-coolblue.css\";"));
	}
}
