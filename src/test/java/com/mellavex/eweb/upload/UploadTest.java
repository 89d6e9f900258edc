/*
 * Tests upload handling over real HTTP requests. The nested controller wraps each request in
 * UploadEx with a total size cap and echoes field a. The other tests post files to /uploadpro.do
 * and inspect dir. mkdir runs before each test, and the tests that count files expect dir to hold
 * nothing but that test's uploads.
 */
package com.mellavex.eweb.upload;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.mellavex.eweb.WebTestBase;
import com.mellavex.util.tmpfile.DefaultTempFileFactory;

/**
 * /uploadpro.do 把上传的文件写入 d:/Temp
 */
public class UploadTest extends WebTestBase {

	/**
	 * A fixed absolute path; uploadStaysInTemp expects it to be empty apart from what the test
	 * writes.
	 */
	private final File dir = new File("d:/Temp");

	/** 总大小上限为 1000 字节的 UploadEx */
	@Controller
	public static class UploadExController {
		@RequestMapping("/upload/uploadex")
		@ResponseBody
		public String upload(HttpServletRequest req) throws Exception {
			// Each request gets a new temporary directory from the factory for UploadEx to work
			// in.
			UploadEx ex = new UploadEx(req, 1024, 1000, DefaultTempFileFactory.getInstance().createTempDir("uploadtest").getAbsolutePath());
			return ex.getParameter("a") + "|" + Arrays.toString(ex.getParameterValues("a"));
		}
	}

	@Before
	public void mkdir() {
		dir.mkdirs();
	}

	@After
	public void rmdir() {
		FileSystemUtils.deleteRecursively(dir.getParentFile());
	}

	private Response upload(String filename, String content) throws Exception {
		return multipart("/uploadpro.do", part("f1", filename, content));
	}

	@Test
	public void parameterValues() throws Exception {
		// The first of the repeated values is "1"; all of them are [1, 2].
		assertEquals("1|[1, 2]", multipart("/upload/uploadex.do", part("a", null, "1") + part("a", null, "2")).body());
	}

	@Test
	public void sizeMax() throws Exception {
		char[] big = new char[2000];
		Arrays.fill(big, 'x');
		// The 2000-character file is over the 1000-byte cap. The failure is reported in the
		// X-ESEN-HEADER-RESULT header rather than as the status.
		assertEquals("EXCEPTION", multipart("/upload/uploadex.do", part("f", "big.txt", new String(big))).header("X-ESEN-HEADER-RESULT"));
		// 不声明长度的请求按读到的大小检查
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/upload/uploadex.do").openConnection();
		// With 0, HttpURLConnection picks its default chunk size, and no Content-Length is sent.
		conn.setChunkedStreamingMode(0);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", MULTIPART);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(multipartBody(part("f", "big.txt", new String(big))));
		}
		// Reading a response header is what sends the request and waits for the reply.
		assertEquals("EXCEPTION", conn.getHeaderField("X-ESEN-HEADER-RESULT"));
	}

	@Test
	public void uploadKeepsFilesOfOneName() throws Exception {
		// Two files under the same field f1 must both be kept, not just the last one.
		multipart("/uploadpro.do", part("f1", "a.txt", "a") + part("f1", "b.txt", "b"));
		String[] names = dir.list();
		// File.list gives no fixed order, so the names are sorted before comparing.
		Arrays.sort(names);
		assertEquals("[a.txt, b.txt]", Arrays.toString(names));
	}

	@Test
	public void uploadWritesFileIntoTemp() throws Exception {
		// 浏览器给出的全路径只取文件名
		Response r = upload("C:\\x\\testb-up.txt", "uploaded b");
		assertEquals(200, r.status);
		// Only the part after the last backslash is used as the name. The read:10 expected below
		// is the ten bytes of "uploaded b".
		assertEquals("uploaded b", new String(Files.readAllBytes(new File(dir, "testb-up.txt").toPath()), StandardCharsets.UTF_8));
		// 同一会话查询上传进度
		assertTrue(get("/uploadpro.do?action=query", "Cookie", r.header("Set-Cookie")).body().contains("[{read:10,"));
	}

	@Test
	public void uploadStaysInTemp() throws Exception {
		// Neither the parent directory nor dir receives the file.
		upload("../testb-out.txt", "out");
		assertFalse(new File(dir.getParentFile(), "testb-out.txt").exists());
		assertEquals(0, dir.list().length);
	}
}
