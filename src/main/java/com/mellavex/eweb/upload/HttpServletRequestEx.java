/*
 * Wraps an HttpServletRequest so that a multipart POST is parsed once at construction into form
 * fields and uploaded file items, while most other request calls are forwarded to the wrapped
 * request. Parsing first tries the Servlet 3.0 getParts API and falls back to commons-fileupload's
 * parseRequest when no parts come back. Parsed fields are merged into a copy of the original
 * parameter map, which getParameter, getParameterValues and getParameterMap then read. For a
 * non-multipart request that map stays null and those calls go straight to the wrapped request.
 * File items are kept by field name for getFile and getFiles.
 */
package com.mellavex.eweb.upload;

import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.security.SecurityFunc;
import com.mellavex.util.tmpfile.DefaultTempFileFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ParameterParser;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支持多文件上传的HttpServletRequest类。
 * 需要引入的jar包： commons-fileupload.jar。
 */
public final class HttpServletRequestEx extends ServletFileUpload implements
		HttpServletRequest {

	/**
	 * 缺省的内存阀值。
	 */
	public static final int MAX_THRESHOLD = 10 * 1024 * 1024;
	/**
	 * 缺省最大上传限制。
	 */
	public static final long MAX_SIZE = 1895825408L;

	final private static Logger log = LoggerFactory.getLogger(HttpServletRequestEx.class);
	/**
	 * The wrapped request that the delegating methods forward to.
	 */
	private HttpServletRequest hsr;
	/** 
	 * 上传文件的FileItem，key为表单字段名
	 */
	private HashMap files;
	/**
	 * 多部件（multipart）请求参数。
	 */
	private Map parameters;

	public HttpServletRequestEx(HttpServletRequest hsr) throws FileUploadException, IOException {
		// Zero for both limits makes the main constructor fall back to MAX_THRESHOLD and MAX_SIZE.
		this(hsr, 0, 0);
	}

	/**
	 * 构造函数。
	 * 
	 * @param hsr
	 *            http请求对象
	 * @param sizeThreshold
	 *            内存阀值
	 * @param sizeMax
	 *            缺省最大上传限制
	 */
	public HttpServletRequestEx(HttpServletRequest hsr, int sizeThreshold, long sizeMax)
			throws FileUploadException, IOException {
		this.hsr = hsr;
		// Only multipart requests are parsed; otherwise files and parameters stay null and the
		// accessors use the wrapped request.
		if (isMultipart_Form_Data()) {
			// A non-positive argument selects the default, e.g. a sizeThreshold of -1 becomes
			// MAX_THRESHOLD, while 4096 is kept.
			sizeThreshold = sizeThreshold > 0 ? sizeThreshold : MAX_THRESHOLD;
			sizeMax = sizeMax > 0 ? sizeMax : MAX_SIZE;
			upload(hsr, sizeThreshold, sizeMax);
		}
	}

	/**
	 * multipart内容类型的前缀。
	 */
	public final static String MULTIPART = "multipart/";
	/**
	 * 此请求是否为MULTIPART请求。
	 * 
	 * @return true－multipart请求;false－非multipart请求。
	 */
	public static final boolean isMultipartContents(HttpServletRequest request) {
		// The method comparison ignores case, so "POST" and "post" both pass; any other method
		// returns false before the content type is read.
		if (!StrFunc.strEquals("post",StrFunc.toLowerCase(request.getMethod()))) {
			log.debug("method:"+request.getMethod());
			return false;
		}
		String contentType = request.getContentType();
		if (contentType == null){			
			log.debug("contentType:null");
			return false;
		}
		log.debug("contentType:"+contentType);
		// Only the prefix is compared after lowercasing, so "Multipart/Form-Data; boundary=x" and
		// "multipart/mixed" both count.
		if(StrFunc.startsWith(StrFunc.toLowerCase(contentType),MULTIPART)){			
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 此请求是否为MULTIPART请求。
	 * 
	 * @return true－multipart请求;false－非multipart请求。
	 */
	public boolean isMultipart_Form_Data() {
		return isMultipartContents(hsr);
	}

	/**
	 * 解析multipart请求，收集上传文件和表单参数。
	 * 
	 * @param req
	 *            request请求
	 * @param sizeThreshold
	 *            内存阀值
	 * @param sizeMax
	 *            缺省最大上传限制
	 */
	private void upload(HttpServletRequest req, int sizeThreshold, long sizeMax)
			throws FileUploadException, IOException {
		Map params= new HashMap();
		// The original map is copied so later puts leave the wrapped request's map untouched; a
		// null map starts empty.
		parameters= req.getParameterMap();
		if(parameters == null){
			parameters = new HashMap();
		}else{
			parameters = new HashMap(parameters);
		}
		// 设置multipart的工厂
		// 建立硬盘文件项目工厂
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// 设置请求数据的分界值为"sizeThreshold"
		factory.setSizeThreshold(sizeThreshold);
		//临时文件路径
		factory.setRepository(DefaultTempFileFactory.getInstance().createTempDir("reqex"));
		
		//获取上传文件单元的编码
		String encoding=req.getCharacterEncoding();
		//使用servlet3.0的getParts直接获取文件流，不用commons.fileupload限制大小
		Collection<Part> parts = new ArrayList<Part>();
		// A ServletException from getParts is logged and rethrown unchecked; sizeMax is set only
		// on the parseRequest path below.
		try {
			log.debug("start getparts!");
            parts = req.getParts();
            log.debug("getparts finish!");
        } catch (ServletException e) {
			log.error("getParts exception:"+e.getMessage(),e);
            ExceptionHandler.rethrowRuntimeException(e);
        }
		
		if(files==null){
			files=new HashMap();
		}
		// An empty collection sends the body through commons-fileupload's parseRequest instead.
		if(parts.size()>0){
			log.debug("getParts size:"+parts.size());
			for (Part part : parts) {
				String contentType = part.getContentType();
				log.debug("getParts contentType:"+contentType+", req contentType:"+req.getContentType());
				// 有contentType的part是文件，否则是普通参数
				if(!StrFunc.isNull(contentType)){
					String name = part.getName();
					String cd=part.getHeader("Content-Disposition");
					// The file name is the filename attribute of the Content-Disposition header,
					// parsed with ';' as separator.
					String filename=new ParameterParser().parse(cd, ';').get("filename");
					// false marks this as a file item; the factory's threshold decides whether the
					// copied bytes stay in memory or go to the repository.
					FileItem item =factory.createItem(name, contentType, false, filename);
					
					StmFunc.stmTryCopyFrom(part.getInputStream(), item.getOutputStream());
					// 放入对应的HashMap中,和parseRequest时一样支持表单中有重名FILD
					if(files.get(name) !=null){
						name=name+filename;
					}
					files.put(name, item);
					log.debug("putPart :"+name+",filename:"+filename);
				}else{
					String name = part.getName();
					InputStream input = part.getInputStream();
					String value = null;
					try {
						// On this path a repeated field name keeps only the last value, unlike the
						// fallback path, which collects a list.
						value =StmFunc.stm2Str(part.getInputStream()); 
						log.debug("part name:"+name+",value:"+value);	
						params.put(name,value);
					} finally {
						input.close();
					}
				}
			}
		}else{
			log.debug("parts no file!");
			// The factory and sizeMax are installed only here, so the size limit governs
			// parseRequest alone.
			setFileItemFactory(factory);
			setSizeMax(sizeMax);
			List items = parseRequest(req);

			 log.debug("parseRequest items size:"+items.size());
			// 普通字段放入params（同名字段合并为列表），文件放入files
			Iterator iter = items.iterator();
			FileItem fItem = null;
			String name=null;
			while (iter.hasNext()) {
				fItem = (FileItem) iter.next();
				name =fItem.getFieldName();
				if (fItem.isFormField()) { // 若是一般的FORM字段
					// Field text is decoded with the request's character encoding when one is set,
					// else with fileupload's default.
					String value =StrFunc.isNull(encoding)?fItem.getString():fItem.getString(encoding);
					Object ovalue = params.put(name, value) ;
					log.debug("request name:"+name+",value:"+value);
					// Example: fields tag=a, tag=b, tag=c give "a", then ["a","b"], then
					// ["a","b","c"]; each put briefly stores the new String, and the list is put
					// back right after.
					if ( ovalue!= null){							
						// 已有同名字段，将旧值和新值放入列表
						java.util.List values;
						if(ovalue instanceof ArrayList){
							values=(ArrayList) ovalue;
						}else{
							values =new ArrayList();
							values.add(ovalue);
						}
						values.add(value);//新的值
						params.put(name, values);//放入					
					}
				}else{
					if(!StrFunc.isNull(name)){
						// An item reporting a negative size is skipped and never stored.
						if(fItem.getSize()<0){
							continue;
						}
						if(files==null){
							files=new HashMap();
						}
						// 增加对表单中有重名FILD的支持
						if(files.get(name) !=null){
							// containsValue stops the same item object from being stored twice; a
							// different item with a taken name is stored under the field name plus
							// its file name.
							if(!files.containsValue(fItem)){
								name=name+fItem.getName();
							}
						}
						files.put(name,fItem);
						log.debug("parseRequest item :"+name+", filename:"+fItem.getName());
					}
				}
			}			
		}
		// 合并到parameters，原请求中已有的参数值优先
		Iterator itt = params.entrySet().iterator();
		while(itt.hasNext()){
			Map.Entry en =(Map.Entry)itt.next();
			log.debug("params put name:"+en.getKey()+",value:"+en.getValue());
			// Each parsed value is put, then any previous value is put back, so a name already in
			// the original request keeps its original value; e.g. query id=1 plus multipart field
			// id=2 leaves id mapped to the original array.
			Object value = parameters.put(en.getKey(), en.getValue());
			if(value !=null){
				parameters.put(en.getKey(), value);
			}
			log.debug("params old value:"+StrFunc.object2str(value));
		}
	}

	/**
	 * Returns a new array one longer than array with item last; a null array gives a one-element
	 * array.
	 */
	private String[] merge(String[] array, String item) {
		int len = array == null ? 0 : array.length;
		String[] result = new String[len + 1];
		if (len != 0) {
			System.arraycopy(array, 0, result, 0, len);
		}
		result[len] = item;
		return result;
	}

	/**
	 * 得到reqeust根据文件名指定的的FileItem对象.
	 * 
	 * @param name
	 *            name
	 * @return 得到reqeust根据文件名指定的的FileItem对象或null
	 */
	public FileItem getFile(String name) {
		// Returns null when no parsing happened or nothing is stored under that exact key, renamed
		// duplicate keys included.
		return (FileItem) (files != null ? files.get(name) : null);
	}

	/**
	 * 得到reqeust中的所有FileItem对象.
	 * 
	 * @return 得到reqeust中的所有FileItem对象,null表示无文件可上传
	 */
	public FileItem[] getFiles() {
		if (files == null)
			return null;
		// Order follows HashMap iteration, not form order.
		return (FileItem[]) files.values()
				.toArray(new FileItem[files.size()]);
	}

	/**
	 * 删除reqeust中的所有的上传文件。
	 */
	public void deleteUploadFiles() {
		// Removes each stored item's temporary data; does nothing for a non-multipart request.
		FileItem[] fs = getFiles();
		for (int i = 0; fs != null && i < fs.length; i++) {
			fs[i].delete();
		}
	}

	public Object getAttribute(String name) {
		return hsr.getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		return hsr.getAttributeNames();
	}

	public String getAuthType() {
		return hsr.getAuthType();
	}

	public String getCharacterEncoding() {
		return hsr.getCharacterEncoding();
	}

	public int getContentLength() {
		return hsr.getContentLength();
	}

	public String getContentType() {
		return hsr.getContentType();
	}

	public String getContextPath() {
		return hsr.getContextPath();
	}

	public Cookie[] getCookies() {
		return hsr.getCookies();
	}

	public long getDateHeader(String name) {
		return hsr.getDateHeader(name);
	}

	public String getHeader(String name) {		
		// The header value passes through SecurityFunc.checkLogDesc; the other header accessors
		// return values unchanged.
		return SecurityFunc.checkLogDesc(null, hsr.getHeader(name));
	}

	public Enumeration getHeaderNames() {
		return hsr.getHeaderNames();
	}

	public Enumeration getHeaders(String name) {
		return hsr.getHeaders(name);
	}

	public ServletInputStream getInputStream() throws IOException {
		return hsr.getInputStream();
	}

	public int getIntHeader(String name) {
		return hsr.getIntHeader(name);
	}

	public String getLocalAddr() {
		return hsr.getLocalAddr();
	}

	public Locale getLocale() {
		return hsr.getLocale();
	}

	public Enumeration getLocales() {
		return hsr.getLocales();
	}

	public String getLocalName()  {
		return hsr.getLocalName();
	}

	public int getLocalPort()  {
		return hsr.getLocalPort();
	}

	public String getMethod() {
		return hsr.getMethod();
	}

	public String getParameter(String name) {
		if (parameters == null) {
			return SecurityFunc.checkLogDesc(hsr, name);
		}
		Object value = parameters.get(name);
		// Values from the original request are String arrays, parsed ones are a String or a List;
		// the first entry of an array or list is returned, and an empty array gives null.
		if(value instanceof String[]){
			String[] values = (String[]) value;
			return values.length == 0 ? null : values[0];
		}
		if(value instanceof List){// 同名字段的多个值，取第一个
			value = ((List) value).get(0);
		}
		String val = (value != null ? value.toString() : null);
		log.debug("获取参数："+name+", 值："+val);
		return val;
	}

	public Map getParameterMap() {
		// After parsing this is the merged copy, so changes made through it show up in later
		// getParameter calls.
		return	parameters == null ? hsr.getParameterMap() : parameters;
	}

	public Enumeration getParameterNames() {
		return	parameters == null ? hsr.getParameterNames() : Collections
				.enumeration(parameters.keySet());
	}

	public String[] getParameterValues(String name) {
		if (parameters == null) {
			return hsr.getParameterValues(name);
		}
		Object value = parameters.get(name);
		// multipart字段的值以String或List形式保存
		if (value instanceof String) {
			return new String[] { (String) value };
		}
		if (value instanceof List) {
			List list = (List) value;
			return (String[]) list.toArray(new String[list.size()]);
		}
		// Any value that is not a String or List is cast to String[], the form of values copied
		// from the original parameter map.
		return (String[]) value;
	}

	public String getPathInfo() {
		return hsr.getPathInfo();
	}

	public String getPathTranslated() {
		return hsr.getPathTranslated();
	}

	public String getProtocol() {
		return hsr.getProtocol();
	}

	public String getQueryString() {
		return hsr.getQueryString();
	}

	public BufferedReader getReader() throws IOException {
		return hsr.getReader();
	}

	public String getRealPath(String path) {
		return hsr.getRealPath(path);
	}

	public String getRemoteAddr() {
		return hsr.getRemoteAddr();
	}

	public String getRemoteHost() {
		return hsr.getRemoteHost();
	}

	public int getRemotePort()  {
		return hsr.getRemotePort();
	}

	public String getRemoteUser() {
		return hsr.getRemoteUser();
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		// The path is passed through SecurityFunc.filterUrl before dispatching.
		path = SecurityFunc.filterUrl(path);
		return hsr.getRequestDispatcher(path);
	}

	public String getRequestedSessionId() {
		return hsr.getRequestedSessionId();
	}

	public String getRequestURI() {		
		// The URI passes through SecurityFunc.checkLogDesc before being returned, as getHeader
		// does.
		return SecurityFunc.checkLogDesc(null, hsr.getRequestURI());
	}

	public StringBuffer getRequestURL() {
		return hsr.getRequestURL();
	}

	public String getScheme() {
		return hsr.getScheme();
	}

	public String getServerName() {
		return hsr.getServerName();
	}

	public int getServerPort() {
		return hsr.getServerPort();
	}

	public String getServletPath() {
		return hsr.getServletPath();
	}

	
	public HttpSession getSession() {
		return hsr.getSession();
	}

	public HttpSession getSession(boolean create) {
		return hsr.getSession(create);
	}

	public Principal getUserPrincipal() {
		return hsr.getUserPrincipal();
	}

	public boolean isRequestedSessionIdFromCookie() {
		return hsr.isRequestedSessionIdFromCookie();
	}

	public boolean isRequestedSessionIdFromUrl() {
		return hsr.isRequestedSessionIdFromUrl();
	}

	public boolean isRequestedSessionIdFromURL() {
		return hsr.isRequestedSessionIdFromURL();
	}

	public  boolean isRequestedSessionIdValid() {
		return hsr.isRequestedSessionIdValid();
	}

	public boolean isSecure() {
		return hsr.isSecure();
	}

	public boolean isUserInRole(String role) {
		return hsr.isUserInRole(role);
	}

	public void removeAttribute(String name) {
		hsr.removeAttribute(name);
	}

	public void setAttribute(String name, Object value) {
		hsr.setAttribute(name, value);
	}

	public void setCharacterEncoding(String encoding)
			throws UnsupportedEncodingException {
		hsr.setCharacterEncoding(encoding);
	}

	@Override
	public long getContentLengthLong() {
		return 0;
	}

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	@Override
	public AsyncContext startAsync() throws IllegalStateException {
		return null;
	}

	@Override
	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException {
		return null;
	}

	@Override
	public boolean isAsyncStarted() {
		return false;
	}

	@Override
	public boolean isAsyncSupported() {
		return false;
	}

	@Override
	public AsyncContext getAsyncContext() {
		return null;
	}

	@Override
	public DispatcherType getDispatcherType() {
		return null;
	}

	@Override
	public String changeSessionId() {
		return null;
	}

	@Override
	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		return false;
	}

	@Override
	public void login(String username, String password) throws ServletException {

	}

	@Override
	public void logout() throws ServletException {

	}

	@Override
	public Collection<Part> getParts() throws IOException, ServletException {
		return null;
	}

	@Override
	public Part getPart(String name) throws IOException, ServletException {
		return null;
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> httpUpgradeHandlerClass) throws IOException, ServletException {
		return null;
	}
}
