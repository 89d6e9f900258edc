/*
 * Serves JavaScript named by the get parameter. A name ending in .merge.js is read as a web file
 * holding a comma-separated list; otherwise the parameter itself is the list. After a 10-minute
 * If-Modified-Since check, the bytes come from HttpDownloadCacher when gzip files are in use.
 * Otherwise they are built by concatenating each listed .js file, optionally gzipped, then cached
 * for an hour and written with their headers. Paths whose ".." segments would climb above the
 * starting directory are skipped.
 */
package com.mellavex.eweb.action;

import com.mellavex.eweb.XUIServlet;
import com.mellavex.eweb.download.HttpDownloadCacher;
import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.eweb.web.JavaWebApplicationListener;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.StringMap;
import com.mellavex.util.security.SecurityFunc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 用于合并Js文件进行查询。多个文件用","分隔，用http明文进行传输(控制缓存)
 * 
 */
@Deprecated
public class ActionQueryJs extends Action {
	private static final String HTTPHEADER_LASTMODIFY = "Last-Modified";

	@Override
	public String execute(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		// The XSS-checked parameter is both the file list source and the cache key.
		String jsFn = SecurityFunc.checkXSSParam(req, "get");

		if (StrFunc.isNull(jsFn)){
			return null;
		}
		
		String jsStr = jsFn;
		if (jsStr.endsWith(".merge.js")) {
			// A missing or unreadable list file, or a path that climbs out of the root, yields
			// null, so nothing is written and null is returned.
			jsStr = getJsFiles(jsStr);
		}

		if (!StrFunc.isNull(jsStr)) {
			//检查文件的时间戳是否有变化
			if (useClientCache(res, req)) {
				return null;
			}
			
			boolean isJsGz = XUIServlet.hasJsGzFile();
			// The cache is consulted only when gzip files are in use; download returning false
			// means a miss.
			boolean b = isJsGz ? HttpDownloadCacher.getInstance().download(jsFn, req, res) : false;
			//若从缓存中找不到，则重新在磁盘中读取文件
			if(!b){
				byte[] jsBytes = combineContent(jsStr, isJsGz, req, res);//合并js文件及压缩
				
				//将合并后的js文件及它的头信息加入缓存中
				StringMap headers = new StringMap();
				
				String contentType = "text/javascript; charset=UTF-8";
				headers.setValue("Content-Type", contentType);
				if(isJsGz){
					headers.setValue("Content-Encoding", "gzip");	
				}
				headers.setValue(HTTPHEADER_LASTMODIFY, System.currentTimeMillis());
				//这里用1M来设置缓存文件的最大值。合并之后的js一般都远小于这个值。
				HttpDownloadCacher.getInstance().cacheObj(jsFn, jsBytes, contentType, 3600*1000, false, headers, 1024*1000);
				
				//写文件内容
				ServletFunc.resetResponse(res);
				
				// The response was reset just before this, so only the stored header set is
				// applied.
				String[] names = headers.keySet().toArray(new String[headers.size()]);
				for(int i=0;i<names.length;i++){
					String nm = names[i];
					// Last-Modified is written as a date header with the current time rather than
					// as the stored string.
					if(nm.equals(HTTPHEADER_LASTMODIFY)){
						res.setDateHeader(HTTPHEADER_LASTMODIFY, System.currentTimeMillis());
					}else{
						res.setHeader(nm, headers.getValue(nm));
					}
				}
				
				writeContent(jsBytes, req, res);
			}
		}
		return null;
	}

    private String getJsFiles(String jsFn){
	    if (!staysInsideRoot(jsFn)) {
	        return null;
	    }
	    try {
            return new String(StmFunc.stm2bytes(JavaWebApplicationListener.getInputStreamOfWebFile(jsFn)),"UTF-8");
        } catch (Exception e) {
        }
        return null;
    }
	
	private byte[] combineContent(String jsStr, boolean isJsGz, HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		String[] jsArr = jsStr.split(",");
		if (jsArr == null || jsArr.length == 0) {
			return null;
		}
		
		ByteArrayOutputStream o = new ByteArrayOutputStream(1000);
		String path="";
		int i=0;
		//剥离第一个文件名中的文件夹，返回其他js文件的绝对路径结果
		if(!jsArr[0].endsWith(".js")){
			i=1;
			path=jsArr[0];
		}
		
		for (; i < jsArr.length; i++) {
			String srcf = jsArr[i];
			// Blank or non-.js entries are skipped without error.
			if (StrFunc.isNull(srcf) || !srcf.endsWith(".js")) {
				continue;
			}
			String f = path+jsArr[i];
			if (!staysInsideRoot(f)) {
				continue;
			}
			copyfile2Stream(o, f);
		}
		return isJsGz ? StmFunc.gzipBytes(o.toByteArray()) : o.toByteArray();
	}

	/**
	 * 判断相对路径中的".."是否会使路径跳出web根目录
	 */
	private static boolean staysInsideRoot(String path) {
		// Tracks directory depth over segments split on either slash. Each real segment adds one,
		// "." and empty segments add nothing, and ".." subtracts one; dropping below zero rejects
		// the path. For example, "a/../../b" reaches -1 and is rejected, while "a/b/../c" ends at
		// depth 2.
		int depth = 0;
		String[] segs = path.split("[/\\\\]");
		for (int i = 0; i < segs.length; i++) {
			String seg = segs[i].trim();
			if ("..".equals(seg)) {
				if (--depth < 0) {
					return false;
				}
			} else if (seg.length() > 0 && !".".equals(seg)) {
				depth++;
			}
		}
		return true;
	}

	private void copyfile2Stream(ByteArrayOutputStream o, String f) throws Exception {
		try{
			ServletFunc.copyFile2Stream(f, o);
		}catch(Exception e){
			// Failing to read any single file aborts the whole response with a localized message
			// naming that file.
			ExceptionHandler.throwRuntimeException("com.mellavex.eweb.action.actionqueryjs.readconfigfail", "获取文件:{0} 失败! {1}", new Object[]{f, e.getMessage()});
		}
	}

	private void writeContent(byte[] bs, HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		// The content length is the final byte count, gzipped when gzip is on.
		res.setContentLength(bs.length);
	    ServletOutputStream os = res.getOutputStream();  
	    os.write(bs);
	    os.close();
	}

	/**
	 * 检查文件的时间戳是否有变化。 如果前端传来时间戳，由于时间对比可能不准确。
	 *  后端只根据服务器时间10分钟内不重复更新资源。
	 * 
	 * @param res
	 * @param req
	 * @return true,表示时间戳没有变化
	 * @throws IOException
	 */
	private boolean useClientCache(HttpServletResponse res, HttpServletRequest req) throws IOException {
		long modifiedtime = ServletFunc.getDateHeader(req, "if-modified-since");
		
		//10分钟的缓存
		final long CLIENT_CACHE_MILLTIME = 10*60*1000;
		// A request whose If-Modified-Since is within 10 minutes of now gets 304 without any check
		// of whether the files changed; a header 5 minutes old is answered with 304.
		if(modifiedtime > 0 && (modifiedtime+CLIENT_CACHE_MILLTIME) > System.currentTimeMillis()){
			ServletFunc.resetResponse(res);
			
			res.setContentType("text/javascript; charset=UTF-8");
			res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			
			return true;
		}
		return false;
	}

}
