/*
 * Shared base for the integration tests. Spring Boot starts the application once on a random port,
 * and each test talks to it with HttpURLConnection. The static block creates a temporary VFS
 * directory and publishes it as the eweb.vfs.root system property. send is the common request
 * path: it writes the optional body, never follows redirects, and reads the error stream for
 * status 400 and above so error bodies can be checked. Response keeps the raw bytes, so tests can
 * read them as UTF-8 text or unzip them.
 */
package com.mellavex.eweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.runner.RunWith;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootContextLoader;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.context.support.StandardServletEnvironment;

/**
 * 测试的公共基类：整个测试只启动一次程序（同一个上下文配置），通过真实的 HTTP 请求访问。
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = EwebApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ContextConfiguration(loader = WebTestBase.ServletEnvironmentLoader.class)
public abstract class WebTestBase {

	/**
	 * 像 SpringApplication.run 一样给程序 servlet 环境：web 上下文的 RefreshContextConfiguration 靠它满足 @ConditionalOnWebApplication
	 */
	public static class ServletEnvironmentLoader extends SpringBootContextLoader {
		/**
		 * Wraps the environment Spring Boot supplies in a StandardServletEnvironment before the
		 * application uses it.
		 */
		@Override
		protected SpringApplication getSpringApplication() {
			return new SpringApplication() {
				@Override
				public void setEnvironment(ConfigurableEnvironment environment) {
					StandardServletEnvironment servletEnvironment = new StandardServletEnvironment();
					// merge copies the test environment's property sources and active and default
					// profiles, so test properties stay visible.
					servletEnvironment.merge(environment);
					super.setEnvironment(servletEnvironment);
				}
			};
		}
	}

	/** 测试用的 vfs 目录 */
	public static final File VFS_ROOT;

	static {
		try {
			// If the temporary directory cannot be created, class initialisation fails with
			// IllegalStateException.
			VFS_ROOT = Files.createTempDirectory("eweb-vfs").toFile();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("eweb.vfs.root", VFS_ROOT.getAbsolutePath());
	}

	/**
	 * The port chosen by the RANDOM_PORT web environment, injected into each test instance.
	 */
	@LocalServerPort
	protected int port;

	/** 一次 HTTP 应答 */
	public static class Response {
		public int status;
		public HttpURLConnection conn;
		public byte[] bytes;

		public String header(String name) {
			// For a repeated header this returns one value, so tests that need all values read
			// them through conn.
			return conn.getHeaderField(name);
		}

		public String body() {
			return new String(bytes, StandardCharsets.UTF_8);
		}

		/** gzip 的内容解压后的文本 */
		public String gunzip() throws Exception {
			// Throws if the body is not gzip data, for example when the server did not compress
			// it.
			return new String(read(new GZIPInputStream(new ByteArrayInputStream(bytes))), StandardCharsets.UTF_8);
		}
	}

	protected Response get(String path, String... headers) throws Exception {
		return send("GET", path, null, null, headers);
	}

	/**
	 * 发送请求，headers 为 名,值 交替；不跟随重定向，不解压
	 */
	protected Response send(String method, String path, String contentType, byte[] body, String... headers) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		conn.setRequestMethod(method);
		conn.setInstanceFollowRedirects(false);
		// The condition i + 1 < length ignores a trailing name without a value. With three
		// strings, only the first pair is set.
		for (int i = 0; i + 1 < headers.length; i += 2) {
			conn.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			conn.setDoOutput(true);
			// Content-Type is set only together with a body.
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		Response r = new Response();
		r.conn = conn;
		// getResponseCode sends the request and reads the status. For 4xx and 5xx, getInputStream
		// would throw, so the error stream is read instead.
		r.status = conn.getResponseCode();
		InputStream in = r.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
		// getErrorStream can return null, for example when there is no body, and then bytes is
		// empty.
		r.bytes = in == null ? new byte[0] : read(in);
		return r;
	}

	protected Response post(String path, String form, String... headers) throws Exception {
		// form must already be URL-encoded; only its UTF-8 bytes are sent.
		return send("POST", path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8), headers);
	}

	/** multipart 请求的 Content-Type，分隔符为 XbX */
	protected static final String MULTIPART = "multipart/form-data; boundary=XbX";

	/** multipart 请求体中的一段：filename 为 null 时是普通字段，否则是文本文件 */
	protected static String part(String name, String filename, String content) {
		// For name "a", filename null and content "1", this builds --XbX, a Content-Disposition
		// line with name="a", a blank line, then 1 and CRLF. With a filename it also adds the
		// filename and a text/plain Content-Type line.
		return "--XbX\r\nContent-Disposition: form-data; name=\"" + name + "\"" + (filename == null ? "" : "; filename=\"" + filename
				+ "\"\r\nContent-Type: text/plain") + "\r\n\r\n" + content + "\r\n";
	}

	/** 由 part 拼出的各段合成 multipart 请求体 */
	protected static byte[] multipartBody(String parts) {
		// Adds the closing --XbX-- boundary; parts must come from part so every boundary matches.
		return (parts + "--XbX--\r\n").getBytes(StandardCharsets.UTF_8);
	}

	protected Response multipart(String path, String parts) throws Exception {
		return send("POST", path, MULTIPART, multipartBody(parts));
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads until end of stream, then closes the stream.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
