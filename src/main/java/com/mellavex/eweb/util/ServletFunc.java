/*
 * Static helpers over servlet requests and responses: path normalization, header parsing, download
 * headers, redirects, mobile detection, access to the current thread's request and streaming of
 * web files. Request paths and redirect targets pass through SecurityFunc.filterUrl first. Web
 * files are read through JavaWebApplicationListener.
 */
package com.mellavex.eweb.util;

import com.mellavex.eweb.web.JavaWebApplicationListener;
import com.mellavex.util.StrFunc;
import com.mellavex.util.security.SecurityFunc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * servlet相关的工具函数
 */
public class ServletFunc {
	/**
	 * Matches any of these tokens anywhere in the User-Agent, ignoring case; the bare token mobile
	 * also catches devices not named here.
	 */
	private static final Pattern MOBILE_AGENT = Pattern.compile(
			"android|iphone|ipad|ipod|windows phone|windows ce|iemobile|blackberry|symbian|opera mini|opera mobi|mobile|harmonyos",
			Pattern.CASE_INSENSITIVE);

	/**
	 * 响应还没有提交时清除响应的内容和头
	 */
	public static void resetResponse(HttpServletResponse res) {
		// reset on a committed response throws IllegalStateException, so a committed response is
		// left alone.
		if (!res.isCommitted())
			res.reset();
	}

	/**
	 * 去掉contextPath的请求路径，多个连续的/合并为一个
	 */
	public static String getRequestURI_withoutContextPath(HttpServletRequest req) {
		String r = SecurityFunc.filterUrl(req.getRequestURI());
		// E.g. /eweb//a///b.js becomes /eweb/a/b.js before the context path is stripped, so a
		// doubled slash cannot hide the prefix.
		if (r != null && r.indexOf("//") > -1) {
			r = r.replaceAll("//+", "/");
		}
		String cp = req.getContextPath();
		if (r != null && cp != null && cp.length() > 1 && r.startsWith(cp)) {
			return r.substring(cp.length());
		}
		return r;
	}

	/**
	 * 日期型的请求头，没有或不能解析时返回-1
	 */
	public static long getDateHeader(HttpServletRequest req, String name) {
		try {
			// The servlet API returns -1 for a missing header and throws IllegalArgumentException
			// for an unparsable one; both cases end as -1.
			return req.getDateHeader(name);
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	/**
	 * 以/结尾的contextPath，如：/eweb/，没有contextPath时返回/
	 */
	public static String getContextPath(HttpServletRequest req) {
		return StrFunc.ensureEndWith(req.getContextPath(), "/");
	}

	/**
	 * 设置下载文件的响应头
	 * @param contentType 内容类型，为空时不设置
	 * @param charset 字符集，不为空时加在内容类型后
	 * @param disposition 为空时是attachment
	 * @param fileName 下载的文件名，按UTF-8编码
	 */
	public static void setDownloadHeader(HttpServletResponse res, String contentType, String charset, String disposition, String fileName) {
		if (!StrFunc.isNull(contentType)) {
			res.setContentType(StrFunc.isNull(charset) ? contentType : contentType + "; charset=" + charset);
		}
		StringBuilder d = new StringBuilder(StrFunc.isNull(disposition) ? "attachment" : disposition);
		if (!StrFunc.isNull(fileName)) {
			String fn;
			try {
				// URLEncoder does form encoding and turns spaces into +; swapping in %20 gives
				// percent-encoding, e.g. a b.txt becomes a%20b.txt.
				fn = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				// The JVM must support UTF-8, so this branch does not run in practice.
				throw new IllegalStateException(e);
			}
			// The same encoded name fills both filename and the RFC 5987 filename* parameter, e.g.
			// attachment; filename="a%20b.txt"; filename*=UTF-8''a%20b.txt.
			d.append("; filename=\"").append(fn).append("\"; filename*=UTF-8''").append(fn);
		}
		res.setHeader("Content-Disposition", d.toString());
	}

	/**
	 * 重定向到url，url中的回车换行、引号和尖括号被去掉
	 */
	public static void sendRedirect(HttpServletRequest req, HttpServletResponse res, String url) throws IOException {
		// encodeRedirectURL lets the container add the session id when cookies are not in use.
		res.sendRedirect(res.encodeRedirectURL(SecurityFunc.filterUrl(url)));
	}

	/**
	 * 是否是手机或平板的浏览器
	 */
	public static boolean isMobileDevice(HttpServletRequest req) {
		String ua = getUserAgent(req);
		return ua != null && MOBILE_AGENT.matcher(ua).find();
	}

	public static String getUserAgent(HttpServletRequest req) {
		return req.getHeader("User-Agent");
	}

	/**
	 * 当前线程正在处理的请求，没有时返回null
	 */
	public static HttpServletRequest getRequest() {
		RequestAttributes ra = RequestContextHolder.getRequestAttributes();
		// RequestContextHolder is bound to the thread; outside a request, or when the attributes
		// are not servlet ones, the result is null.
		return ra instanceof ServletRequestAttributes ? ((ServletRequestAttributes) ra).getRequest() : null;
	}

	/**
	 * 以?开头的查询串，没有时返回null
	 */
	public static String getQueryString(HttpServletRequest req) {
		String q = req.getQueryString();
		return StrFunc.isNull(q) ? null : "?" + q;
	}

	/**
	 * 将web目录中的文件写入输出流，输出流不关闭
	 * @param webPath web目录中的路径，如：/eui/a.js
	 * @throws FileNotFoundException 文件不存在
	 */
	public static void copyFile2Stream(String webPath, OutputStream out) throws IOException {
		InputStream in = JavaWebApplicationListener.getInputStreamOfWebFile(webPath);
		// A null stream means the web file does not exist.
		if (in == null)
			throw new FileNotFoundException(webPath);
		try {
			IOUtils.copy(in, out);
		} finally {
			// Only the input is closed; the caller owns out.
			in.close();
		}
	}
}
