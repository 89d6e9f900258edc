package com.mellavex.eweb.upload;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.util.FileSystemUtils;

import com.mellavex.eweb.WebTestBase;

/**
 * /uploadpro.do 把上传的文件写入 d:/Temp
 */
public class UploadTest extends WebTestBase {

	private final File dir = new File("d:/Temp");

	@Before
	public void mkdir() {
		dir.mkdirs();
	}

	@After
	public void rmdir() {
		FileSystemUtils.deleteRecursively(dir.getParentFile());
	}

	private Response upload(String filename, String content) throws Exception {
		String body = "--XbX\r\nContent-Disposition: form-data; name=\"f1\"; filename=\"" + filename
				+ "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--XbX--\r\n";
		return send("POST", "/uploadpro.do", "multipart/form-data; boundary=XbX", body.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void uploadWritesFileIntoTemp() throws Exception {
		// 浏览器给出的全路径只取文件名
		assertEquals(200, upload("C:\\x\\testb-up.txt", "uploaded b").status);
		assertEquals("uploaded b", new String(Files.readAllBytes(new File(dir, "testb-up.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void uploadStaysInTemp() throws Exception {
		upload("../testb-out.txt", "out");
		assertFalse(new File(dir.getParentFile(), "testb-out.txt").exists());
		assertEquals(0, dir.list().length);
	}
}
