/*
 * Wraps a Writer as a PrintWriter and keeps the client user-agent string so subclasses can vary
 * their HTML output by browser.
 */
package com.mellavex.util.html;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * 输出html的PrintWriter，记录了浏览器的useragent供子类按浏览器输出
 */
public class HtmlWriter extends PrintWriter {
	protected final String useragent;

	public HtmlWriter(Writer out, String useragent) {
		super(out);
		this.useragent = useragent;
	}
}
