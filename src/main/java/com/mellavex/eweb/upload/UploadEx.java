/*
 * Wraps a multipart servlet request. The constructor hands off to upload, which configures the
 * inherited commons-fileupload settings, puts a progress listener in the session and reads the
 * container-parsed parts. Each part with a content type becomes a disk-backed FileItem keyed by
 * field name, and every request parameter is copied as a list of filtered values. After
 * construction the results are read through getFile, getFiles, getParameter, getParameters and
 * getParameterValues. The listener is kept in the session under one static attribute name, so the
 * static getCurrentUploadListener and removeCurrentUploadListener see whichever instance stored it
 * last in that session.
 */
package com.mellavex.eweb.upload;

import com.mellavex.util.ArrayFunc;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.MathUtil;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.security.SecurityFunc;
import com.mellavex.util.tmpfile.DefaultTempFileFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.ParameterParser;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 上传处理类
 *
 */
public class UploadEx extends ServletFileUpload {

	/**
	 * Used as the DiskFileItemFactory in-memory threshold: 10 * 1024 * 1024 = 10485760 bytes.
	 */
	public static final int MAX_THRESHOLD = 10 * 1024 * 1024;// 单个文件大小的临界值,超过10M
	/**
	 * Used by the one-argument constructor as the sizeMax passed to checkSizeMax.
	 */
	public static final long MAX_SIZE = 1895825408L;// 总上传文件大小.
	/**
	 * 上传监听器保存在session中的名字.
	 */
	private static final String SESSION_NM;
	static {
		// Chosen once when the class loads, so every session and instance in this class loader
		// uses the same name; Math.floor returns a double, so a random value of 0.5 gives the name
		// UploadListenerEx_499.0.
		SESSION_NM = "UploadListenerEx_" + Math.floor(MathUtil.random() * 999);
	}

	/**
	 * Created with this instance as owner; the same object is registered as the progress listener,
	 * updated in the part loop and stored in the session.
	 */
	private UploadListenerEx ulistener = new UploadListenerEx(this);
	/**
	 * Values are FileItem objects created by the factory in upload; a repeated field name has the
	 * file name appended to its key.
	 */
	private HashMap _fileItems = new HashMap(); // 保存所有的fileitem对象.key为:<input type="file" name="100" />的离customer对象名称(如:100).
	/**
	 * Rebuilt at the end of upload with one ArrayList of filtered strings per parameter name.
	 */
	private HashMap _parameters = new HashMap(); // 保存所有的页面提交值.

	public UploadEx(HttpServletRequest req) throws Exception {
		// Combines MAX_THRESHOLD and MAX_SIZE with a directory from
		// DefaultTempFileFactory.createTempDir as the repository for large file parts.
		upload(req, MAX_THRESHOLD, MAX_SIZE, DefaultTempFileFactory.getInstance().createTempDir("_for_uploadex_").getAbsolutePath()); // 使用系统默认临时目录缓存上传文件
	}

	/**
	 * Any failure in upload, including a size limit breach, propagates out of the constructor, so
	 * no partly built instance is returned.
	 */
	public UploadEx(HttpServletRequest req, int sizeThreshold, long sizeMax, String path) throws Exception {
		upload(req, sizeThreshold, sizeMax, path);
	}

	/**
	 * 注意：调用该方法需要在有lisenter的情况下，才有可能在session中有值，否则读取出来的值可能存在延迟或者为null
	 * 如需读取取出来的进度信息，可调用getJSON方法
	 * @param req
	 * @return
	 */
	public static UploadListenerEx getCurrentUploadListener(HttpServletRequest req) {
		// Returns null when no UploadEx has run in this session or after
		// removeCurrentUploadListener; a second upload in the same session replaces the first
		// listener because the attribute name is static.
		return (UploadListenerEx) req.getSession().getAttribute(SESSION_NM);
	}

	/**
	 * 删除session中的监听器
	 * @param req
	 */
	public static void removeCurrentUploadListener(HttpServletRequest req) {
		req.getSession().removeAttribute(SESSION_NM);

	}

	/**
	 * 上传的数据大小超过sizeMax（非负时）则抛出异常
	 */
	private static void checkSizeMax(long size, long sizeMax) {
		// A negative sizeMax turns the check off; e.g. size 12 with sizeMax 10 throws, with
		// sizeMax -1 it passes, and equal values pass.
		if (sizeMax >= 0 && size > sizeMax) {
			ExceptionHandler.throwRuntimeException("com.mellavex.eweb.upload.uploadex.sizemax", "上传的数据大小{0}超过了允许的最大值{1}！", new Object[] { String.valueOf(size), String.valueOf(sizeMax) });
		}
	}

	/**
	 * 
	 * @param req
	 * @param sizeThreshold 单个文件大小的临界值,超过该值将直接写入磁盘
	 * @param sizeMax 总上传文件大小.
	 * @param path 缓存目录
	 * @throws Exception
	 */
	private void upload(HttpServletRequest req, int sizeThreshold, long sizeMax, String path) throws Exception {
		// Kept in a local and used again in the part loop to create each FileItem, so file parts
		// use this threshold and repository.
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setSizeThreshold(sizeThreshold);
		factory.setRepository(new File(path));
		setFileItemFactory(factory);//上传文件的存放位置
		setSizeMax(sizeMax);//总上传文件大小
		setProgressListener(ulistener);// 设置进度监视器
		// Stored before the parts are walked so a polling request in the same session can read
		// progress during the loop; it is not removed here.
		req.getSession().setAttribute(SESSION_NM, ulistener);
		// 请求体已由容器按servlet的multipart配置读取,不经parseRequest,这里按请求的大小检查总上传文件大小,并把读到的大小告诉进度监视器
		long total = req.getContentLengthLong();
		checkSizeMax(total, sizeMax);
		Collection<Part> parts = new ArrayList<Part>();
		try {
			// A ServletException from the container while reading parts is handed to
			// ExceptionHandler.rethrowRuntimeException.
			parts = req.getParts();
		} catch (ServletException e) {
			ExceptionHandler.rethrowRuntimeException(e);
		}

		// 遍历所有的fileitem,处理这些文件内容和页面传来的非文件内容
		if (_fileItems == null) {
			_fileItems = new HashMap();
		}
		long read = 0;
		int items = 0;
		// read sums the size of every part, form fields included; after parts of 300 and 700 bytes
		// the listener gets 1000, the request length and 2 items.
		for (Iterator iter = parts.iterator(); iter.hasNext();) {
			Part part = (Part) iter.next();
			read += part.getSize();
			checkSizeMax(read, sizeMax);// 未声明长度的请求,按读到的大小检查
			ulistener.update(read, total, ++items);
			String contentType = part.getContentType();
			// Parts without a content type are not stored as files; form values come from
			// getParameterMap below.
			if(!StrFunc.isNull(contentType)) { //文件上传
				String name = part.getName();
				String  cd = part.getHeader("Content-Disposition");
				// The file name is the filename attribute of the Content-Disposition header, split
				// on semicolons; it is null when that attribute is absent.
				String filename = new ParameterParser().parse(cd, ';').get("filename");
				FileItem item =  factory.createItem(name, contentType, false, filename);
				// Copies the part body into the item, which keeps it in memory or in the
				// repository according to the threshold.
				StmFunc.stmTryCopyFrom(part.getInputStream(), item.getOutputStream());
				// E.g. two file fields named att with files a.txt and b.txt are stored as att and
				// atta.txt; a third att upload of a.txt would replace the entry atta.txt.
				if (_fileItems.get(name) != null) { // 表单中有重名的文件域
					name = name + filename;
				}
				_fileItems.put(name, item);
			}
		}
		Map parameters = req.getParameterMap();
		if (_parameters == null) {
			_parameters = new HashMap();
		} else {
			_parameters = new HashMap(parameters);
		}
		Iterator itt = parameters.entrySet().iterator();
		while (itt.hasNext()) {
			Map.Entry en = (Map.Entry) itt.next();
			// 可能存在多值,这里保存所有值,getParameter只取第一个值.
			ArrayList parameter = new ArrayList();
			String[] values = (String[]) en.getValue();
			// Each value goes through SecurityFunc.filter, so the getters return filtered text
			// rather than the raw request value.
			for (int i = 0; i < values.length; i++)
				parameter.add(SecurityFunc.filter(values[i]));
			// Every request key ends with an ArrayList value, replacing anything copied above,
			// which lets the getters cast entries to Collection.
			_parameters.put(en.getKey(), parameter);
		}
	}

	// ****************************接口******************************//

	/**
	 * getFile(),通过<input type="file" name="100" />中的name属性值,取得上传的文件内容、文件名.
	 * 该name属性值必须在Customer对象中是唯一的,不能重复。否则可能取得是错误的值.
	 * 例如:
	 * <input type="file" name="100" />,如果上传了文件,则可以通过getFile("100") 取得该文件.
	 * FileItem接口:
	 	FileItem item=uploadform.getFile("100");
	 	getName():文件名
	 	getContentType();//MIME 类型
	 	getFieldName(); // 就是this.getFile(fieldName)参数中number值
	 	getInputStream() ：取得内容字节流,即文件内容(InputStream)
	 	getSize() //文件大小.
	 	toString()//如果是表单域
	 * @param number <input type="file" name="100" />中的name属性值.
	 * @return fileitem对象
	 */
	public FileItem getFile(String number) {
		// Returns null when no file part was stored under that key; for a repeated field only the
		// first upload sits under the plain name.
		return (FileItem) _fileItems.get(number);
	}

	/**
	 * 取得所有的fileitem对象,如果没有上传文件,则返回空的Iterator.
	 * @return Iterator
	 */
	public java.util.Iterator getFiles() {
		// Iterates in HashMap order, not in the order of the form fields.
		return _fileItems.values().iterator();
	}

	/**
	 * 取得对应ID的参数值.该ID是页面<select name="第一个参数" >、<input type="text" value="第一个参数值" />的第一个参数.
	 * @param id属性名称
	 * @return String 属性值
	 */
	public String getParameter(String id) {
		Collection rs = (Collection)_parameters.get(id);
		// Returns the first filtered value, or null for an unknown name.
		return rs!=null?(String)rs.iterator().next():null;
	}

	public String[] getParameters() {
		// Lists parameter names only; file field names are keys of _fileItems.
		return ArrayFunc.list2array(_parameters.keySet());
	}

	public String[] getParameterValues(String id) {
		Collection rs = (Collection)_parameters.get(id);
		// Builds a new array of the filtered values on each call, or returns null for an unknown
		// name.
		return rs!=null?(String[])rs.toArray(new String[rs.size()]):null;
	}





}
