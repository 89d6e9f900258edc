/*
 * An HtmlWriter that can place objects in the shared download cache and return the URL that
 * fetches them.
 */
package com.mellavex.eweb.download;

import com.mellavex.util.StringMap;
import com.mellavex.util.html.HtmlWriter;

import java.io.Writer;

public class HtmlWriterWeb extends HtmlWriter {
	public HtmlWriterWeb(Writer out, String useragent) {
		super(out, useragent);
	}

	/**
	 * 将对象缓存起来供下载使用，返回下载的地址（httpdownload.do?cacheid=...）<br>
	 * 
	 * @param id
	 *            缓存的id，为空时自动生成
	 * @param obj
	 *            要保存的数据，为null时返回null
	 * @param contentType
	 *            内容的MIME类型
	 * @param options
	 *            可选参数：leftcycle（过期时间，单位毫秒），delete（下载完成后是否删除）
	 * @return 下载地址
	 */
	public String saveObj(String id, Object obj, String contentType, StringMap options) {
		if (obj == null) {
			return null;
		}
		// Defaults: entries live 600000 ms (ten minutes) without activity and are kept after
		// download; the options leftcycle and delete override either one.
		int leftcycle = 600000;
		boolean delete = false;
		if (options != null) {
			leftcycle = options.getInt("leftcycle", leftcycle);
			delete = options.getBool("delete", delete);
		}
		return HttpDownloadCacher.getInstance().cacheObj(id, obj, contentType, leftcycle, delete);
	}
}
