package com.mellavex.eweb.download;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 能够下载文件的缓存对象
 */

public interface HttpDownloadCachable {
	/**
	 * 下载文件
	 */
	public void service(HttpServletRequest req, HttpServletResponse res);

	/**
	 * 释放资源
	 */
	public void dispose();

	/**
	 * 返回被缓存的元素
	 */
	public Object getObj();
}
