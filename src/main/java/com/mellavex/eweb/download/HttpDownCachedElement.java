/*
 * One entry in the download cache, wrapping an HttpDownloadCachable with an idle lifetime and two
 * counters. downloadedcount goes up each time content is cached under this entry and down on each
 * download, while downloadingcount tracks downloads in progress. checkRemoved disposes the content
 * once it sits idle past leftcycle, or, for delete-when-downloaded entries, once downloadedcount
 * reaches zero, but not while a download is running.
 */
package com.mellavex.eweb.download;

import com.mellavex.eweb.webinit.EsenWebMvcConfigurer;
import com.mellavex.util.StringMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HttpDownCachedElement {
	private static final Logger log=LoggerFactory.getLogger(HttpDownCachedElement.class);
	/**
	 * The field is volatile because resetActiveTime writes it outside any lock while needRemoved
	 * reads it under the lock.
	 */
	private volatile  long activetime;
	private int leftcycle; //剩余的改cache被删除之前存活的时间

	private int downloadedcount = 0;// 这个文件下载和将要下载的次数
	private int downloadingcount = 0;// 正在下载这个文件的次数
	private boolean deleteWhenDownloaded; // 下载完立即删除
	private HttpDownloadCachable cache;

	private HttpDownCachedElement(HttpDownloadCachable cache, int leftcycle, boolean deleteWhenDownloaded) {
		super();
		this.cache = cache;
		// A non-positive lifetime falls back to 600000 ms.
		if (leftcycle <= 0) {
			leftcycle = 600000;
		}
		this.leftcycle = leftcycle;
		this.deleteWhenDownloaded = deleteWhenDownloaded;
		resetActiveTime();
	}
	
	public Object getObj() {
		return cache.getObj();
	}

	private HttpDownloadCachable getCache() {
		return this.cache;
	}

	protected synchronized void incCount() {
		downloadedcount++;
	}

	private synchronized void decCount() {
		downloadedcount--;
	}

	protected void resetActiveTime() {
		this.activetime = System.currentTimeMillis();
	}

	protected boolean checkRemoved() {
		synchronized (this) {
			//正在下载的文件不能删除
			if (downloadingcount > 0)
				return false;
			if (needRemoved()) {
				try {
					this.cache.dispose();
				}
				catch (Throwable ex) {
					log.warn(ex.getMessage(),ex);
				}
				this.cache = null;
				return true;
			}
			return false;
		}
	}

	private boolean needRemoved() {
		// E.g. an entry cached once (count 1) with deleteWhenDownloaded drops to 0 after one
		// download and the next check removes it; without the flag, only idle time over leftcycle
		// removes it.
		return (System.currentTimeMillis() - activetime > leftcycle) || (downloadedcount <= 0 && deleteWhenDownloaded);//并被下载完清空了（该下载的都已经下载）
	}

	protected void download(HttpServletRequest req, HttpServletResponse res) {
		// downloadingcount is raised under the lock before serving, so a concurrent checkRemoved
		// cannot dispose the content mid-download; a null cache means the entry was already
		// disposed.
		synchronized (this) {
			if (cache == null)
				return;
			downloadingcount++;
		}
		try {
			// 下载的时候，重置文件在内存中的存活时间
			resetActiveTime();
			// 下载次数减一，剩余几次减一次
			decCount();
			getCache().service(req, res);
		}
		finally {
			synchronized (this) {
				downloadingcount--;
			}
		}
	}

	/**
	 * The cachable comes from the Spring-managed HttpDownloadCacherFactory bean, so the
	 * application context must be available.
	 */
	protected static HttpDownCachedElement create(Object obj, String contentType, int leftcycle,
			boolean deleteWhenDownloaded, StringMap headers) {
		HttpDownloadCachable cache = EsenWebMvcConfigurer.getApplicaContext()
				.getBean(HttpDownloadCacherFactory.class)
				.createCachable(obj, contentType, headers);
		return new HttpDownCachedElement(cache, leftcycle, deleteWhenDownloaded);
	}

	private static boolean isCachable(Object obj) {
		return obj instanceof HttpDownloadCachable;
	}
}
