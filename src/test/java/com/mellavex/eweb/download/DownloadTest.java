/*
 * Tests /helpjsdownload.do, which turns request parameters into a named download, and entries in
 * the HttpDownloadCacher singleton served by /httpdownload.do. Entries are added directly through
 * the cacher, and their ids come from the cacheid parameter of the returned url. The server
 * removes entries only after sending the response, so gone polls before deletion is asserted. The
 * seven-argument cacheObj takes a size limit, above which an entry is stored as a File.
 */
package com.mellavex.eweb.download;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;

import com.mellavex.eweb.WebTestBase;

/**
 * /helpjsdownload.do 与缓存下载 /httpdownload.do
 */
public class DownloadTest extends WebTestBase {

	private static String id(String url) {
		// Takes the text after the first '=' of a url such as httpdownload.do?cacheid=abc, giving
		// abc; this relies on cacheid being the only parameter.
		return url.substring(url.indexOf('=') + 1);
	}

	/** 应答发出后服务端才删除缓存，等它删完 */
	private static boolean gone(HttpDownloadCacher c, String id) throws Exception {
		// Polls up to 100 times at 20 ms intervals, about two seconds, then reports the final
		// state.
		for (int i = 0; i < 100 && c.getObj(id) != null; i++) {
			Thread.sleep(20);
		}
		return c.getObj(id) == null;
	}

	@Test
	public void helpJsDownloadGivesNamedDownload() throws Exception {
		Response r = get("/helpjsdownload.do?content=hello%20b&fn=a%20b.txt");
		assertEquals("hello b", r.body());
		assertEquals("application/x-download;charset=UTF-8", r.header("Content-Type"));
		// The file name keeps its URL-encoded %20 inside the quoted filename.
		assertTrue(r.header("Content-Disposition").startsWith("attachment; filename=\"a%20b.txt\""));

		// base64decode：内容按 base64 解码后下载
		r = get("/helpjsdownload.do?content=aGVsbG8%3D&fn=b.bin&base64decode=true");
		assertEquals("hello", r.body());
		assertTrue(r.header("Content-Disposition").contains("b.bin"));

		// 不带 charset 的表单 post：按 UTF-8 解码
		r = post("/helpjsdownload.do", "content=" + URLEncoder.encode("中文内容", "UTF-8") + "&fn=a.txt");
		assertEquals("中文内容", r.body());
	}

	@Test
	public void helpJsDownloadBranches() throws Exception {
		// encodecontent：内容再做一次 url 解码；contenttype 自带 charset 时不加 UTF-8
		Response r = get("/helpjsdownload.do?content=a%252Bb&fn=c.txt&encodecontent=true&contenttype=text/csv;charset=GBK");
		assertEquals("a+b", r.body());
		assertEquals("text/csv;charset=GBK", r.header("Content-Type"));
	}

	@Test
	public void cachedObjectsDownload() throws Exception {
		HttpDownloadCacher c = HttpDownloadCacher.getInstance();
		// A null id lets the cacher choose one; false keeps the entry after download, so the loop
		// below can fetch it twice.
		String u = c.cacheObj(null, "testb".getBytes(), "text/plain", 60000, false);
		assertTrue(u.startsWith("httpdownload.do?cacheid="));
		for (int i = 0; i < 2; i++) {
			Response r = get("/" + u);
			assertEquals("testb", r.body());
			assertEquals("text/plain", r.header("Content-Type"));
		}

		// 下载后删除的只能下载一次
		u = c.cacheObj(null, "testb once".getBytes(), "text/plain", 60000, true);
		assertEquals("testb once", get("/" + u).body());
		assertTrue(gone(c, id(u)));
		// A second download of a removed entry returns an empty body.
		assertEquals(0, get("/" + u).bytes.length);

		// 超过内存大小的内容写入文件，照样下载
		u = c.cacheObj(null, "testb file".getBytes(), "text/plain", 60000, false, null, 4);
		File f = (File) c.getObj(id(u));
		assertTrue(f.isFile());
		assertEquals("testb file", get("/" + u).body());
		c.removeCacheObj(id(u));
		f.delete();
	}

	@Test
	public void cacheRemovalRules() throws Exception {
		HttpDownloadCacher c = HttpDownloadCacher.getInstance();
		// 过了存活时间的，在缓存个数超过 100 后的清理中被删除
		String old = id(c.cacheObj(null, "testb old".getBytes(), "text/plain", 1, false));
		Thread.sleep(20);
		for (int i = 0; i < 110; i++) {
			c.cacheObj(null, new byte[1], "text/plain", 1, false);
		}
		assertNull(c.getObj(old));
		assertEquals(0, get("/httpdownload.do?cacheid=" + old).bytes.length);

		// 同一 id 缓存两次，下载后删除的可以下载两次
		c.cacheObj("testb-twice", "testb 2".getBytes(), "text/plain", 60000, true);
		c.cacheObj("testb-twice", "testb 2".getBytes(), "text/plain", 60000, true);
		assertEquals("testb 2", get("/httpdownload.do?cacheid=testb-twice").body());
		assertEquals("testb 2", get("/httpdownload.do?cacheid=testb-twice").body());
		assertTrue(gone(c, "testb-twice"));

		// isremovenow：下载后立即删除，文件落地的临时文件由 diskpath 删除
		String u = c.cacheObj(null, "testb now".getBytes(), "text/plain", 60000, false, null, 4);
		File f = (File) c.getObj(id(u));
		// isremovenow and diskpath are added to the download url, and diskpath names this entry's
		// own temporary file, which is then deleted.
		assertEquals("testb now", get("/" + u + "&isremovenow=true&diskpath=" + f.getAbsolutePath()).body());
		assertTrue(gone(c, id(u)));
		assertFalse(f.exists());
		// diskpath 只能删除该缓存自己的临时文件
		File other = File.createTempFile("testb", ".txt");
		u = c.cacheObj(null, "testb other".getBytes(), "text/plain", 60000, false, null, 4);
		get("/" + u + "&isremovenow=true&diskpath=" + other.getAbsolutePath());
		assertTrue(gone(c, id(u)));
		assertTrue(other.delete());
	}
}
