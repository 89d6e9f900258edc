/*
 * Checks and cleans request input and file paths. Check methods return the value unchanged when it
 * passes and throw a RuntimeException4I18N built by error, whose key is a fixed prefix plus a
 * suffix and which carries default text and arguments; filter methods strip or escape characters
 * instead of throwing. Most methods return null for null input, but the request-based ones need a
 * non-null request. checkFile resolves canonical paths to keep files under a root directory and
 * optionally limits their extension.
 */
package com.mellavex.util.security;

import com.mellavex.eweb.web.SecurityFilterConfig;
import com.mellavex.exception.RuntimeException4I18N;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * 安全检查：防XSS、HTTP头注入、路径穿越等，传入null时返回null
 */
public final class SecurityFunc {

	private static final String KEY = "com.mellavex.util.security.securityfunc.";

	private SecurityFunc() {
	}

	private static RuntimeException4I18N error(String key, String def, Object[] args, Throwable cause) {
		return new RuntimeException4I18N(KEY + key, def, args, cause);
	}

	/** 值中含有标签时抛出异常，否则原样返回 */
	public static String checkXSSParam(String value) {
		// matches() tests the whole value against SecurityFilterConfig.SCRIPT_XSS, not a
		// substring.
		if (value != null && SecurityFilterConfig.SCRIPT_XSS.matcher(value).matches()) {
			throw error("xss", "参数值含有非法标签格式。", null, null);
		}
		return value;
	}

	/** 检查请求参数name的值 */
	public static String checkXSSParam(HttpServletRequest req, String name) {
		String value = req.getParameter(name);
		if (value != null && SecurityFilterConfig.SCRIPT_XSS.matcher(value).matches()) {
			throw error("paramxss", "请求参数[{0}]中的参数值含有非法标签格式。", new Object[] { name }, null);
		}
		return value;
	}

	/** HTML转义< > " '，并去掉回车换行 */
	public static String filter(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '\r':
				// Carriage returns and line feeds are dropped rather than encoded.
				case '\n': break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** 去掉url中的< > " '和回车换行 */
	public static String filterUrl(String url) {
		return url == null ? null : url.replaceAll("[<>\"'\r\n]", "");
	}

	/**
	 * 返回可以写入日志的文本（去掉回车换行），req不为空时s为参数名，检查该参数的值
	 */
	public static String checkLogDesc(HttpServletRequest req, String s) {
		if (req != null) {
			// With a request, s is read as a parameter name and replaced by that parameter's
			// value; without one, s itself is cleaned.
			s = req.getParameter(s);
		}
		return s == null ? null : s.replaceAll("[\r\n]", "");
	}

	/** 返回请求参数name的值，含回车换行时抛出异常（防止HTTP头注入） */
	public static String checkHttpHeader(HttpServletRequest req, String name) {
		String value = req.getParameter(name);
		if (value != null && (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
			throw error("httpheader", "请求参数[{0}]中含有回车换行符。", new Object[] { name }, null);
		}
		return value;
	}

	/** 含分号时抛出异常 */
	public static String checkSemicolon(String value) {
		if (value != null && value.indexOf(';') >= 0) {
			throw error("semicolon", "参数值中不能含有分号。", null, null);
		}
		return value;
	}

	/** 检查资源id：不能含有..、\、标签和控制字符 */
	public static String checkResID(String rid) {
		if (rid == null) {
			return null;
		}
		// Rejects any "..", any backslash, or a value that matches SCRIPT_XSS as a whole; forward
		// slashes are allowed.
		boolean bad = rid.indexOf("..") >= 0 || rid.indexOf('\\') >= 0 || SecurityFilterConfig.SCRIPT_XSS.matcher(rid).matches();
		for (int i = 0; !bad && i < rid.length(); i++) {
			// isISOControl covers characters such as NUL, tab, CR and LF.
			bad = Character.isISOControl(rid.charAt(i));
		}
		if (bad) {
			throw error("resid", "非法的资源ID。", null, null);
		}
		return rid;
	}

	/**
	 * 返回path对应的文件，它必须位于rootDir下，exts不为空时扩展名必须是其中之一
	 */
	public static File checkFile(String path, String rootDir, String[] exts) {
		if (path == null) {
			return null;
		}
		File f;
		File root;
		try {
			// Canonical paths resolve ".." and symbolic links, so path "/data/a/../b.txt" under
			// root "/data" becomes "/data/b.txt" before the containment check.
			f = new File(path).getCanonicalFile();
			root = new File(rootDir).getCanonicalFile();
		}
		catch (IOException e) {
			throw error("invalidpath", "非法的文件路径。", null, e);
		}
		File p = f;
		// Climbs parents until reaching the root or running out; the path equal to root itself
		// also passes.
		while (p != null && !p.equals(root)) {
			p = p.getParentFile();
		}
		if (p == null) {
			throw error("outofroot", "不允许访问指定目录以外的文件。", null, null);
		}
		if (exts != null && exts.length > 0) {
			String name = f.getName().toLowerCase();
			for (String ext : exts) {
				// Extensions match with or without a leading dot and ignoring case, so "xml" and
				// ".XML" both accept "a.Xml"; null entries are skipped.
				if (ext != null && name.endsWith((ext.startsWith(".") ? "" : ".") + ext.toLowerCase())) {
					return f;
				}
			}
			throw error("fileext", "不允许的文件类型。", null, null);
		}
		return f;
	}

	/** 值只能为null、true或false */
	public static String checkBoolean(String value) {
		if (value != null && !"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
			throw error("boolean", "参数值只能为true或false。", null, null);
		}
		return value;
	}
}
