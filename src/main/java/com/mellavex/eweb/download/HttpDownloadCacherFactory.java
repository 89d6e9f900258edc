/*
 * Chooses how cached content is served. An object that already implements HttpDownloadCachable is
 * used as is, and anything else is wrapped in HttpDownloadCachableCustom with no download file
 * name, so its content type comes from contentType.
 */
package com.mellavex.eweb.download;

import com.mellavex.util.StringMap;

import org.springframework.stereotype.Component;

//下载对象缓存工厂
@Component
public class HttpDownloadCacherFactory {
	
	public HttpDownloadCachable createCachable(Object obj, String contentType,StringMap headers) {
		if(obj instanceof HttpDownloadCachable) {
			return (HttpDownloadCachable)obj;
		}
		return new HttpDownloadCachableCustom(obj,
				contentType, null, headers);
	}

}
