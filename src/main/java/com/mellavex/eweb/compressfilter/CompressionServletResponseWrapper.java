/*
 * Adds no behavior to HttpServletResponseWrapper; callers test for this type to tell that a
 * compression filter wraps the response.
 */
package com.mellavex.eweb.compressfilter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 压缩过滤器包装后的响应，输出由过滤器负责压缩；
 * ClientResult遇到此类型的响应时不再自行压缩
 */
public class CompressionServletResponseWrapper extends HttpServletResponseWrapper {
	public CompressionServletResponseWrapper(HttpServletResponse response) {
		super(response);
	}
}
