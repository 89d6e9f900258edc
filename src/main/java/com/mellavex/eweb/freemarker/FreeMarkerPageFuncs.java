/*
 * Static helpers for FreeMarker error pages that turn exceptions or messages into HTML-escaped
 * text and decide whether a stack trace is shown. Each public text method returns an empty string
 * for null input and passes its text through getStr2Html for escaping.
 */
package com.mellavex.eweb.freemarker;

import com.mellavex.exception.ValidationException;
import com.mellavex.util.StrFunc;

public class FreeMarkerPageFuncs {

	/**
	 * 获取异常信息
	 */
	public static final String getErrorDetail2Html(Throwable ex) {
		if (ex == null) {
			return "";
		}
		String detail = StrFunc.exceptionMsg2LocalizedStr(ex);
		return getStr2Html(detail);
	}

	/**
	 * 获取错误信息（去掉Exception: com.xxx.XXX ）
	 */
	public static final String getErrorMessage2Html(Throwable ex) {
		if (ex == null) {
			return "";
		}
		// The regex strips any run of leading prefixes that end in "Exception: ", e.g.
		// "java.lang.IllegalStateException: bad id" becomes "bad id".
		String message = StrFunc.null2blank(ex.getLocalizedMessage()).replaceAll("^([\\w\\.]*Exception: )*(.*)$", "$2");
		return getStr2Html(message);
	}

	/**
	 * 获取错误信息（去掉Exception: com.xxx.XXX ），传入的可能是String类型，要特殊处理
	 */
	public static final String getErrorMessage2Html(Object msg) {
		if (msg == null) {
			return "";
		}
		// Throwables take the localized-message path; anything else goes through toString with the
		// same prefix stripping.
		if (msg instanceof Throwable) {
			return getErrorMessage2Html((Throwable) msg);
		}
		return getStr2Html(msg.toString().replaceAll("^([\\w\\.]*Exception: )*(.*)$", "$2"));
	}

	/**
	 * str的特殊字符处理 如果需要处理br
	 */
	private static final String getStr2Html(String str) {
		if (StrFunc.isNull(str)) {
			return "";
		}
		str = StrFunc.format2HtmlStr(str);
		// Turns escaped &lt;br/&gt; sequences back into real <br/> tags so line breaks survive the
		// escaping.
		return str.replaceAll("&lt;br/&gt;", "<br/>");
	}

	/**
	 * 是否需要显示堆栈信息
	 */
	public static Boolean needShowStack(Throwable e) {
		// ValidationException is the only type that hides the stack; a null argument also yields
		// true because instanceof fails on null.
		if (e instanceof ValidationException) {
			return false;
		}
		return true;
	}

}
