/*
 * Gathers null-tolerant string helpers used across the program: null and blank handling, lenient
 * boolean and int parsing, prefix and suffix shaping, JavaScript-style escape and unescape,
 * JavaScript and HTML literal escaping, exception text, content types by file extension,
 * multi-format date parsing and wildcard-to-regex conversion. The content-type table and date
 * formats are static data read by several methods. Many methods are thin aliases of one another,
 * so changing a base method such as null2blank, isNull or parseInt changes the aliases too.
 */
package com.mellavex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 字符串相关的工具函数，所有函数都能处理null。
 */
public class StrFunc {

	/**
	 * 扩展名到contentType的对照表
	 */
	private static final Map<String, String> CONTENT_TYPES = new HashMap<String, String>();

	static {
		// Pairs are laid out as extension then type; the loop below relies on the array having an
		// even length and extensions being lowercase.
		String[] types = { "js", "application/javascript", "css", "text/css", "html", "text/html", "htm", "text/html",
				"xml", "text/xml", "json", "application/json", "txt", "text/plain", "gif", "image/gif", "jpg",
				"image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "ico", "image/x-icon", "svg", "image/svg+xml",
				"pdf", "application/pdf", "zip", "application/zip", "gz", "application/x-gzip", "ftl", "text/html",
				"properties", "text/plain", "csv", "text/csv", "swf", "application/x-shockwave-flash", "xsl", "text/xml" };
		for (int i = 0; i < types.length; i += 2) {
			CONTENT_TYPES.put(types[i], types[i + 1]);
		}
	}

	/**
	 * 日期解析支持的格式
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyyMMdd",
			"yyyy/MM/dd" };

	/**
	 * JavaScript escape()不转义的字符
	 */
	private static final String ESCAPE_SAFE = "@*_+-./";

	/**
	 * null或空串时返回true
	 */
	public static boolean isNull(String s) {
		// Only null and length zero count as empty; whitespace-only text is not empty here.
		return s == null || s.length() == 0;
	}

	public static String null2blank(String s) {
		return s == null ? "" : s;
	}

	/**
	 * s为null或空串时返回def
	 */
	public static String null2default(String s, String def) {
		return isNull(s) ? def : s;
	}

	/**
	 * 比较两个字符串是否相等，null和空串视为相等
	 */
	public static boolean compareStr(String a, String b) {
		// Because both sides pass through null2blank, null equals "" but null does not equal " ".
		return null2blank(a).equals(null2blank(b));
	}

	public static boolean strEquals(String a, String b) {
		return compareStr(a, b);
	}

	public static boolean compareStrIgnoreCase(String a, String b) {
		return null2blank(a).equalsIgnoreCase(null2blank(b));
	}

	public static String toLowerCase(String s) {
		return s == null ? null : s.toLowerCase();
	}

	public static boolean startsWith(String s, String prefix) {
		return s != null && prefix != null && s.startsWith(prefix);
	}

	/**
	 * 把value转为boolean：Boolean对象，或文本true/false/1/0/yes/no（不区分大小写），否则返回def
	 */
	public static boolean parseBoolean(Object value, boolean def) {
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		// Any non-Boolean object is compared by its trimmed, lowercased toString, so an Integer 1
		// becomes "1" and reads as true.
		String s = value == null ? "" : value.toString().trim().toLowerCase();
		if (s.equals("true") || s.equals("1") || s.equals("yes"))
			return true;
		if (s.equals("false") || s.equals("0") || s.equals("no"))
			return false;
		return def;
	}

	public static boolean str2boolean(String s) {
		return parseBoolean(s, false);
	}

	/**
	 * 把s转为整数，不是整数时返回def
	 */
	public static int parseInt(String s, int def) {
		try {
			// Surrounding spaces are trimmed first, so " 42 " gives 42, while "4.2", "", or a
			// value past the int range throws and falls back to def.
			return s == null ? def : Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e) {
			return def;
		}
	}

	public static int str2int(String s, int def) {
		return parseInt(s, def);
	}

	public static String object2str(Object o) {
		return o == null ? null : o.toString();
	}

	/**
	 * 确保s以prefix开头，null当作空串
	 */
	public static String ensureStartWith(String s, String prefix) {
		s = null2blank(s);
		// A null prefix leaves s unchanged; for example ensureStartWith("a/b", "/") gives "/a/b"
		// and ensureStartWith("/a", "/") keeps "/a".
		return prefix == null || s.startsWith(prefix) ? s : prefix + s;
	}

	/**
	 * 确保s以suffix结尾，null当作空串
	 */
	public static String ensureEndWith(String s, String suffix) {
		s = null2blank(s);
		return suffix == null || s.endsWith(suffix) ? s : s + suffix;
	}

	/**
	 * 去掉s开头的prefix（连续多个也都去掉），null当作空串
	 */
	public static String ensureNotStartWith(String s, String prefix) {
		s = null2blank(s);
		// The isNull check keeps an empty prefix from looping forever; "///a" with "/" loses all
		// three slashes and gives "a".
		while (!isNull(prefix) && s.startsWith(prefix)) {
			s = s.substring(prefix.length());
		}
		return s;
	}

	/**
	 * 与JavaScript的escape()相同：A-Z a-z 0-9 @*_+-./不变，其它小于256的字符为%XX，其余为%uXXXX
	 */
	public static String escape(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length() * 2);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Letters, digits and the ESCAPE_SAFE set pass through; a space (0x20) becomes %20 and
			// a newline (0x0A) becomes %0A via the zero padding below.
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || ESCAPE_SAFE.indexOf(c) >= 0)
				sb.append(c);
			else if (c < 256)
				sb.append(c < 16 ? "%0" : "%").append(Integer.toHexString(c).toUpperCase());
			else
				sb.append("%u").append(String.format("%04X", (int) c));
		}
		return sb.toString();
	}

	/**
	 * 与JavaScript的unescape()相同：%XX和%uXXXX还原为字符，格式不对的%原样保留
	 */
	public static String unescape(String s) {
		// Text with no percent sign cannot contain an escape, so it is returned as the same
		// instance.
		if (s == null || s.indexOf('%') < 0)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A %u form is tried only when six characters remain from i; otherwise two hex digits
			// are expected, so "%u12" at the end fails as %XX on "u1" and keeps its percent sign.
			int len = c != '%' ? 0 : i + 6 <= s.length() && s.charAt(i + 1) == 'u' ? 4 : 2;
			int v = len == 0 ? -1 : hex(s, len == 4 ? i + 2 : i + 1, len);
			if (v < 0) {
				sb.append(c);
			}
			else {
				sb.append((char) v);
				// Skips the rest of the escape: 5 more for %uXXXX and 2 more for %XX, with the
				// loop's own increment covering the percent sign.
				i += len == 4 ? 5 : 2;
			}
		}
		return sb.toString();
	}

	/**
	 * 解析s中从start开始的len个十六进制字符，不合法时返回-1
	 */
	private static int hex(String s, int start, int len) {
		// Range check first, so a trailing "%4" returns -1 instead of throwing
		// StringIndexOutOfBoundsException.
		if (start + len > s.length())
			return -1;
		int v = 0;
		for (int i = start; i < start + len; i++) {
			int d = Character.digit(s.charAt(i), 16);
			if (d < 0)
				return -1;
			v = v * 16 + d;
		}
		return v;
	}

	/**
	 * 与JavaScript的decodeURIComponent相同（UTF-8，+不变为空格）；格式不对时原样返回
	 */
	public static String unescapeURIComponent(String s) {
		if (s == null || s.indexOf('%') < 0)
			return s;
		try {
			// URLDecoder would turn + into a space, which decodeURIComponent does not, so each +
			// is first rewritten as %2B to survive decoding.
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		catch (IllegalArgumentException e) {
			// Malformed sequences such as "%zz" make URLDecoder throw, and the input is handed
			// back unchanged.
			return s;
		}
	}

	/**
	 * 把s转为可放在JavaScript字符串常量中的内容（不含两边的引号）
	 */
	public static String formatJsStr(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\r': sb.append("\\r"); break;
				case '\n': sb.append("\\n"); break;
				case '\t': sb.append("\\t"); break;
				// Only a slash right after '<' is escaped, so "</script>" becomes "<\/script>" and
				// cannot end a surrounding script block, while other slashes stay as they are.
				case '/': sb.append(i > 0 && s.charAt(i - 1) == '<' ? "\\/" : "/"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 把s中的& < > " '转为html的实体
	 */
	public static String format2HtmlStr(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 异常的本地化消息，取异常链上第一个有消息的；都没有时返回最深处异常的toString()，e为null时返回null
	 */
	public static String exceptionMsg2LocalizedStr(Throwable e) {
		Throwable t = e;
		// Walks at most 100 causes and stops when a throwable names itself as its cause, so a
		// cyclic chain cannot loop forever.
		for (int i = 0; i < 100 && t != null; i++, t = t.getCause() == t ? null : t.getCause()) {
			if (!isNull(t.getLocalizedMessage()))
				return t.getLocalizedMessage();
		}
		// When no throwable in the chain has a message, the text falls back to
		// ExceptionHandler.getExceptionRoot(e).toString().
		return e == null ? null : ExceptionHandler.getExceptionRoot(e).toString();
	}

	/**
	 * 异常的完整堆栈文本，e为null时返回null
	 */
	public static String exception2str(Throwable e) {
		if (e == null)
			return null;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		// Flushing makes sure everything printStackTrace wrote has reached the StringWriter before
		// it is read.
		pw.flush();
		return sw.toString();
	}

	/**
	 * 根据文件名或扩展名（a.js、.js、js）返回contentType，未知的返回application/octet-stream
	 */
	public static String getContentType(String fileOrExt) {
		String s = null2blank(fileOrExt);
		// Strips any directory part after the last slash or backslash; with neither present
		// lastIndexOf gives -1 and the whole string is kept.
		s = s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1);
		// The extension is what follows the last dot, or the whole name when there is no dot, so
		// "a.JS", ".js" and "js" all look up "js"; null becomes "" and misses the table.
		String ct = CONTENT_TYPES.get(s.substring(s.lastIndexOf('.') + 1).toLowerCase());
		return ct == null ? "application/octet-stream" : ct;
	}

	/**
	 * 同getContentType(file)，文本类型会加上"; charset=..."
	 */
	public static String getContentType(String file, String charset) {
		String ct = getContentType(file);
		// Text, JavaScript, JSON and anything ending in xml get a charset, so "a.svg" with UTF-8
		// gives "image/svg+xml; charset=UTF-8" while "a.png" stays "image/png".
		boolean isText = ct.startsWith("text/") || ct.endsWith("javascript") || ct.endsWith("json") || ct.endsWith("xml");
		return isText && !isNull(charset) ? ct + "; charset=" + charset : ct;
	}

	/**
	 * 解析日期，支持yyyy-MM-dd、yyyy-MM-dd HH:mm:ss、yyyy-MM-dd HH:mm、yyyyMMdd、yyyy/MM/dd，空白或不能解析时返回def
	 */
	public static Calendar parseCalendar(String s, Calendar def) {
		s = s == null ? "" : s.trim();
		// Formats are tried longest first; with leniency off and the full-length check below, a
		// value with only a day part fails both time formats and matches the third pattern, and
		// out-of-range fields such as month 13 are rejected.
		for (int i = 0; s.length() > 0 && i < DATE_FORMATS.length; i++) {
			SimpleDateFormat f = new SimpleDateFormat(DATE_FORMATS[i]);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			// SimpleDateFormat can stop early and still return a date, so the parse position must
			// reach the end for a match to count.
			if (d != null && pos.getIndex() == s.length()) {
				Calendar c = Calendar.getInstance();
				c.setTime(d);
				return c;
			}
		}
		return def;
	}

	/**
	 * 把通配符转为正则表达式：*为.*，?为.，其它字符按字面匹配
	 */
	public static String convert2Regex(String wildcard) {
		if (wildcard == null)
			return null;
		StringBuilder sb = new StringBuilder(wildcard.length() + 16);
		for (int i = 0; i < wildcard.length(); i++) {
			char c = wildcard.charAt(i);
			// "a*.txt" becomes "a.*\.txt"; every regex metacharacter other than * and ? is
			// backslash-escaped so it matches literally.
			if (c == '*')
				sb.append(".*");
			else if (c == '?')
				sb.append('.');
			else if ("\\^$.|+()[]{}".indexOf(c) >= 0)
				sb.append('\\').append(c);
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
