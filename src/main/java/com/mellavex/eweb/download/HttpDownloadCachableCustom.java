/*
 * A download source holding a File, byte array, XML Document, Throwable or any other object.
 * service resets the response, copies the stored headers, picks a content type, then writes the
 * content in the form suited to its type. dispose deletes a held File and drops the reference,
 * after which service writes nothing.
 */
package com.mellavex.eweb.download;

import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.StringMap;
import com.mellavex.util.XmlFunc;

import java.io.File;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * 一个httpDownCacheable元素
 * 缓存的对象可能是下列类型：File、byte[]、Document、Throwable或其他对象（按字符串输出）
 */
public class HttpDownloadCachableCustom implements HttpDownloadCachable {
	private String downloadFileName;
	private Object obj;
	private String contenttype; // contenttype用来标记文件类型
	private StringMap headers;// 下载文件的http头，可以为null；

	private static final String HTTPHEADER_LASTMODIFY = "Last-Modified";

	public HttpDownloadCachableCustom(Object obj, String contenttype) {
		this(obj, contenttype, null, null);
	}

	public HttpDownloadCachableCustom(Object obj, String contenttype, String downloadFileName) {
		this(obj, contenttype, downloadFileName, null);
	}

	public HttpDownloadCachableCustom(Object obj, String contenttype, String downloadFileName, StringMap headers) {
		this.obj = obj;
		this.contenttype = contenttype;
		this.downloadFileName = downloadFileName;
		this.headers = headers;
	}

	public StringMap getHeaders() {
		return headers;
	}

	public String getContenttype() {
		return contenttype;
	}

	public String getDownloadFileName() {
		return downloadFileName;
	}

	/**
	 * Only a File holds a resource to release, and it is deleted from disk; other content is just
	 * dereferenced.
	 */
	public void dispose() {
		if (obj == null)
			return;
		if (isFile()) {
			File file = (File) obj;
			file.delete();
		}
		obj = null;
	}

	/**
	 * 响应对文件下载的请求
	 * 
	 * @param req
	 * @param res
	 */
	public void service(HttpServletRequest req, HttpServletResponse res) {
		if (obj == null)
			return;
		ServletFunc.resetResponse(res);

		if (headers != null) {
			String[] names = headers.keySet().toArray(new String[headers.size()]);
			for (int i = 0; i < names.length; i++) {
				String nm = names[i];
				// A Last-Modified header is always sent as the current time, whatever value was
				// stored for it.
				if (nm.equals(HTTPHEADER_LASTMODIFY)) {
					res.setDateHeader(HTTPHEADER_LASTMODIFY, System.currentTimeMillis());
				}
				else {
					res.setHeader(names[i], headers.getValue(nm));
				}
			}
		}
		boolean hasSetContentType = false;
		// A download file name with an extension takes precedence: its content type comes from the
		// extension and the download headers are set. Only otherwise is the stored contenttype
		// used, and an empty one sets nothing.
		if (!StrFunc.isNull(downloadFileName)) {
			String ext = FileFunc.extractFileExt(downloadFileName);
			if (!StrFunc.isNull(ext)) {
				String contentType = StrFunc.getContentType(ext);
				ServletFunc.setDownloadHeader(res, contentType, null, null, downloadFileName);
				hasSetContentType = true;
			}
		}
		if (!hasSetContentType) {
			if (contenttype != null && contenttype.length() > 0) {// 对于一个文件，设置文件的MIME类型
				res.setContentType(contenttype);
			}
		}
		try {
			if (isFile()) {
				File file = (File) obj;
				// Content length is set from the file size before the file is streamed by its
				// absolute path.
				res.setContentLength((int) file.length());
				ServletOutputStream os = res.getOutputStream();
				StmFunc.stmCopyFrom(file.getAbsolutePath(), os);
				os.close();
			}
			else if (isBytes()) {
				byte[] bs = (byte[]) obj;
				res.setContentLength(bs.length);
				ServletOutputStream os = res.getOutputStream();
				os.write(bs);
				os.close();
			}
			else if (obj instanceof Document) {
				// A Document always goes out as UTF-8 XML, replacing any content type chosen
				// above.
				res.setContentType("text/xml; charset=UTF-8");
				ServletOutputStream os = res.getOutputStream();
				XmlFunc.saveDocument((Document) obj, os, "UTF-8");
				os.close();
			}
			else if (isThrowable()) {
				Throwable e = (Throwable) obj;
				// A cached Throwable is not written; it is rethrown as a runtime exception so the
				// container handles the failure.
				ExceptionHandler.rethrowRuntimeException(e);
			}
			else {
				// Any other object is written as its String.valueOf text through the writer.
				res.getWriter().write(String.valueOf(obj));
			}
		}
		catch (Exception e) { // 把业务异常封装成运行时例外抛出，交给容器处理
			// Checked failures while writing are rethrown as runtime exceptions for the container
			// to handle.
			ExceptionHandler.rethrowRuntimeException(e);
		}
	}

	public Object getObj() {
		return obj;
	}

	private boolean isFile() {
		return obj instanceof File;
	}

	private boolean isBytes() {
		return obj instanceof byte[];
	}

	private boolean isThrowable() {
		return obj instanceof Throwable;
	}
}
