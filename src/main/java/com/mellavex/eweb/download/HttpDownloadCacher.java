/*
 * Process-wide cache that turns objects into download URLs of the form
 * httpdownload.do?cacheid=<id>. cacheObj spills byte arrays larger than the in-memory limit to a
 * temp file, wraps the content in an HttpDownCachedElement and stores it in a map. download and
 * ping look entries up, which also refreshes their idle time. Expired or fully downloaded entries
 * are swept while caching, and each entry is checked for removal after it is downloaded.
 */
package com.mellavex.eweb.download;

import com.mellavex.io.ResourceSaver;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.StringMap;
import com.mellavex.util.UNID;
import com.mellavex.util.security.SecurityFunc;
import com.mellavex.util.tmpfile.DefaultTempFileFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将内容缓存至内存（超过限制则写至文件），然后通过返回的下载地址下载缓存的内容。<br>
 * 调用HttpDownloadCacher.getInstance().cacheObj(...)缓存需要下载的数据，id可以为空，
 * 返回值为"httpdownload.do?cacheid="+cacheid形式的下载地址。
 */
public class HttpDownloadCacher implements ResourceSaver {
	private static final Logger log=LoggerFactory.getLogger(HttpDownloadCacher.class);
	/** 与HttpDownloadAction的映射路径相匹配 */
	public static final String ACTIONPATH = "httpdownload.do?cacheid=";
	/** 缓存对象个数超过MAXSIZE时清理过期对象 */
	private static final int MAXSIZE = 100;
	/** 落地阀值  */
	private static final int CACHE_MAX_SIZE = 200 * 1024;
	/** 默认存活时间，五分钟 */
	private static final int LEFTCYCLE = 5 * 60 * 1000;
	
	/**
	 * 单例
	 */
	private static volatile HttpDownloadCacher instance = new HttpDownloadCacher();
	
	public static HttpDownloadCacher getInstance() {
		return instance;
	}

	/**
	 * Maps cache id to HttpDownCachedElement; every read and write is guarded by
	 * synchronized(files).
	 */
	private final HashMap files = new HashMap();
	private long last_removeOutOfDateFiles_time;
	private int cacheInMemorySize = CACHE_MAX_SIZE;

	public void setCacheInMemorySize(int size){
		// A negative size restores the 204800-byte default, while 0 sends every non-empty byte
		// array to disk.
		this.cacheInMemorySize = size < 0 ? CACHE_MAX_SIZE : size;
	}

	/**
	 * 将内容缓存在内存中，供后续的下载使用
	 * 
	 * @param obj 缓存内容
	 * @return 返回下载地址
	 */
	public String cacheObj(String id, Object obj, String contentType, int leftcycle, boolean deleteWhenDownloaded, StringMap headers, int curCacheInMemorySize) {
		String uid = (id == null) ? UNID.randomID() : id;//使用指定的ID，或者生成一个全球唯一的ID
		boolean isbyte = obj instanceof byte[];
		// Spilling to disk happens before the lock is taken, so writing a large array does not
		// hold the map lock.
		obj = cachObj(obj, curCacheInMemorySize);
		synchronized (files) {
			HttpDownCachedElement hd = null;
			// When the id already has an entry, that entry is kept and only its count is raised;
			// the new object is not stored, and a temp file just made for it is deleted.
			if (id != null) {//若指定了ID，则认为是想更新原来的ID对应的内容。
				hd = getWillDownloadObject(id);
			}
			// The sweep runs here while the files lock is held, which removeOutOfDateFiles needs
			// because it iterates the map directly.
			removeOutOfDateFiles();
			if (hd == null) {// 第一次获取uuid对应的HttpDownCachedElement
				hd = HttpDownCachedElement.create(obj, contentType, leftcycle, deleteWhenDownloaded, headers);//查看缓存对象是否有创建工厂
				files.put(uid, hd);
			} else {// 该uuid在hd中已经存在
				//如果要更新的数据是一个byte[],并且他的内容被落地了，在这里要删除临时文件
				if (isbyte && (obj instanceof File)) {
					File f = (File) obj;
					try {
						if (f.exists()) {
							f.delete();
						}
					} catch (Exception e) {
						//忽略所有异常
					}
				}
			}
			// Each caching call adds one to the expected download count, so an id cached twice
			// with delete-when-downloaded needs two downloads before its count reaches zero.
			hd.incCount();
		}
		return ACTIONPATH + uid;
	}
	
	public void ping(String ids) {
		// Ids are split on commas; each one found has its idle timer reset, and unknown ids are
		// ignored.
		String[] cacheds = ids.split(",");
		int count = cacheds.length;
		for(int i=0;i<count;i++) {
			getWillDownloadObject(cacheds[i]) ;
		}
	}

	public String cacheObj(String id, Object obj, String contentType, int leftcycle, boolean deleteWhenDownloaded) {
		return cacheObj(id, obj, contentType, leftcycle, deleteWhenDownloaded, null, cacheInMemorySize);
	}

	/**
	 * 缓存下载对象，以供保存使用，默认的有效时间为5分钟
	 */
	public String saveObj(String id, Object obj, String contentType) {
		return cacheObj(id, obj, contentType, LEFTCYCLE, false);
	}

	public Object getObj(String id) {
		HttpDownCachedElement hd = getWillDownloadObject(id);
		if (hd != null) {
			return hd.getObj();
		}
		return null;
	}

	/**
	 * 下载文件
	 * 
	 * @param id
	 * @param req
	 * @param res
	 */
	public boolean download(String id, HttpServletRequest req, HttpServletResponse res) {
		HttpDownCachedElement hd = getWillDownloadObject(id);
		if (hd != null) {
			hd.download(req, res);
			// With isremovenow, the entry leaves the map right after serving. diskpath is deleted
			// only when its absolute path equals the File this entry holds, and any other path is
			// left alone.
			boolean isremovenow = StrFunc.str2boolean(req.getParameter("isremovenow"));
			if(isremovenow) {
				Object obj = hd.getObj();
				removeCacheObj(id);
				String diskpath = req.getParameter("diskpath");//网络传过来的东西是不可靠的，必须要验证：只能是该缓存落地的临时文件
				diskpath = SecurityFunc.filter(diskpath);
				if(!StrFunc.isNull(diskpath) && obj instanceof File && new File(diskpath).getAbsoluteFile().equals(((File) obj).getAbsoluteFile())) {
					FileFunc.remove(diskpath);
				}
			}
			else
			// 试图删除这个缓存
			if (hd.checkRemoved()) {
				removeCacheObj(id);
			}
			return true;
		}
		return false;
	}

	/**
	 * 删除下载的缓存
	 * 
	 * @param id
	 */
	public Object removeCacheObj(String id) {
		synchronized (files) {
			return files.remove(id);
		}
	}

	/**
	 * 获取将要下载的对象
	 * 
	 * @param id
	 */
	private HttpDownCachedElement getWillDownloadObject(String id) {
		HttpDownCachedElement ch;
		synchronized (files) {
			ch = (HttpDownCachedElement) files.get(id);
		}
		if (ch != null) {
			ch.resetActiveTime();
		}
		return ch;
	}

	/**
	 * 清理文件，目的是给过期的文件回收内存。节省缓存空间
	 */
	private void removeOutOfDateFiles() {
		// Sweeps only when the map holds more than 100 entries or five minutes have passed since
		// the last sweep; e.g. with 40 entries and a sweep two minutes ago, nothing is checked.
		if (files.size() > MAXSIZE || last_removeOutOfDateFiles_time + LEFTCYCLE < System.currentTimeMillis()) {
			last_removeOutOfDateFiles_time = System.currentTimeMillis();
			Iterator fss = files.values().iterator();
			while (fss.hasNext()) {
				HttpDownCachedElement ch = (HttpDownCachedElement) fss.next();
				if (ch.checkRemoved()) {// 完成文件回收内存工作,这个checkRemoved有他自己的策略
					fss.remove();
				}
			}
		}
	}

	private Object cachObj(Object obj, int size) {
		if (obj instanceof byte[]) {
			byte[] bs = (byte[]) obj;
			// E.g. with the default limit of 204800 bytes, a 300000-byte array goes to a temp file
			// and a 100000-byte one stays in memory.
			if (bs.length > size) {
				return cacheAsFile(bs);
			}
		}
		return obj;
	}

	private File cacheAsFile(byte[] bs) {
		try {
			// Failures creating or writing the temp file are rethrown as runtime exceptions, so
			// cacheObj fails instead of caching the array.
			File file = DefaultTempFileFactory.getInstance().createTempFile("_cache_");
			FileFunc.buf2file(bs, file.getAbsolutePath());
			return file;
		} catch (Throwable e) {
			ExceptionHandler.rethrowRuntimeException(e);
		}
		return null;
	}
}
