/*
 * Routes each request reaching this Spring DispatcherServlet subclass to one of several places: a
 * VFS or resource servlet, a generated JavaScript or CSS response, the container's default
 * static-file servlet, or back to Spring MVC. init finds the default servlet's dispatcher, and
 * refreshContext takes the VFS servlet, resource servlet and overwrite-path loader from an
 * application context; service relies on both having run. The gzip flag and the extension script
 * are static, so all instances and the static helpers share them. process_js_css_404 uses a
 * request attribute to replay a JS/CSS request against the uncompressed file.
 */
package com.mellavex.eweb;

import com.mellavex.eweb.servlet.ResourceServlet;
import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.eweb.vfs.VfsServlet;
import com.mellavex.eweb.web.JavaWebApplicationListener;
import com.mellavex.eweb.web.RunTimeConfig;
import com.mellavex.eweb.webinit.RefreshApplicationContextEvent;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.web.ServerDetector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class XUIServlet extends DispatcherServlet implements RefreshApplicationContextEvent {
	
	private static final Logger log = LoggerFactory.getLogger(XUIServlet.class);
	private static final String COMMON_DEFAULT_SERVLET_NAME = "default";
	private static final String GAE_DEFAULT_SERVLET_NAME = "_ah_default";
	private static final String RESIN_DEFAULT_SERVLET_NAME = "resin-file";
	private static final String WEBLOGIC_DEFAULT_SERVLET_NAME = "FileServlet";
	private static final String WEBSPHERE_DEFAULT_SERVLET_NAME = "SimpleFileServlet";
	/**
	 * These are matched with indexOf anywhere in the URI, not as a suffix, so "/a.json" counts as
	 * containing ".js" and "/x.html/y" counts as containing ".html".
	 */
	private static final String[] fileexttype = new String[]{".js", ".css", ".xml", ".jpg", ".ico", ".png", ".gif", ".cur", ".html"};
	private String defaultServletName;
	private ServletContext servletContext;
	private VfsServlet vfsServlet;
	private ResourceServlet resourceServlet;
	private OverwriteResourceLoader overwriteResourceLoader;
	/**
	 * Stays null when no default servlet is configured or found; handleDefaultRequest then streams
	 * the file itself.
	 */
	private RequestDispatcher defaultRD;
	private static final long serialVersionUID = 6459444705575913822L;
	private static final String SANLIB_JS_SYS_JSP = "/eui/sys.do";
	private static final String FORWARD_BY_FILTER_JS_CSS = "forward_by_Filter_js_css";
	private static final String FORWARD_BY_404 = "forward_by_404";
	/**
	 * Static so the static hasJsGzFile can read it; the most recent init call sets it for every
	 * instance.
	 */
	private static boolean hasGzipResource = false; //是否存在gzip资源，css/js/jsgz
	private static final String DEFAULTSTYLE = "coolblue";

	@Override
	public void refreshContext(ApplicationContext context) {
		// A call made before init only stores the three beans; onRefresh runs only once init has
		// set servletContext.
		this.overwriteResourceLoader = context.getBean(OverwriteResourceLoader.class);
		this.vfsServlet = context.getBean(VfsServlet.class);
		this.resourceServlet = context.getBean(ResourceServlet.class);
		if (this.servletContext != null) {
			super.onRefresh(context);
		}
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		// Spring's own initialization runs first; the init parameter "servletname" can then name
		// the default servlet and skip the probing in setServletContext.
		super.init(config);
		hasGzipResource = RunTimeConfig.isRuntime(); //只在运行期启用gzip资源
		defaultServletName = getInitParameter("servletname");
		setServletContext(config.getServletContext());
	}

	/**
	 * 根据servletName获取defaultServlet.
	 * @param servletContext 
	 */
	private void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
		// Probes the known default-servlet names in a fixed order and keeps the first that yields
		// a named dispatcher; if both "default" and "resin-file" exist, "default" wins.
		if (StrFunc.isNull(defaultServletName)) {
			if (this.servletContext.getNamedDispatcher(COMMON_DEFAULT_SERVLET_NAME) != null) {
				defaultServletName = COMMON_DEFAULT_SERVLET_NAME;
			} else if (this.servletContext.getNamedDispatcher(GAE_DEFAULT_SERVLET_NAME) != null) {
				defaultServletName = GAE_DEFAULT_SERVLET_NAME;
			} else if (this.servletContext.getNamedDispatcher(RESIN_DEFAULT_SERVLET_NAME) != null) {
				defaultServletName = RESIN_DEFAULT_SERVLET_NAME;
			} else if (this.servletContext.getNamedDispatcher(WEBLOGIC_DEFAULT_SERVLET_NAME) != null) {
				defaultServletName = WEBLOGIC_DEFAULT_SERVLET_NAME;
			} else if (this.servletContext.getNamedDispatcher(WEBSPHERE_DEFAULT_SERVLET_NAME) != null) {
				defaultServletName = WEBSPHERE_DEFAULT_SERVLET_NAME;

			} else {
				log.warn(I18N.getString(//
						"com.mellavex.eweb.xuiservlet.needconfig",//
						"当前中间件没有找到或配置defaultServlet,这样可能会影响静态资源转发的性能,请在web.xml进行设置!"));
				// Returning here leaves defaultRD null.
				return;
			}
		}
		// A name taken from the init parameter is not checked first, so getNamedDispatcher may
		// return null here as well.
		defaultRD = servletContext.getNamedDispatcher(defaultServletName);
	}

	public void handleDefaultRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// The fallback reads the whole file into memory so Content-Length can be set before
		// writing. An absent file raises IOException, not a 404.
		if (defaultRD == null) {
			String requestURI = ServletFunc.getRequestURI_withoutContextPath(req);
			InputStream in = JavaWebApplicationListener.getInputStreamOfWebFile(requestURI);
			if (in == null) {
				throw new IOException("Can not find a java.io.InputStream with the name [" + requestURI + "]");
			}
			log.warn(I18N.getString(//
					"com.mellavex.eweb.xuiservlet.confignotfound",//
					"当前中间件没有找到或配置defaultServlet,使用兼容方式转发该资源,资源路径:[" + requestURI + "]!"));
			res.setHeader("Content-Type", StrFunc.getContentType(requestURI, "UTF-8"));
			// Last-Modified is the current time, not the file's modification time.
			res.setDateHeader("Last-Modified", System.currentTimeMillis());
			byte[] content;
			try {
				content = StmFunc.stm2bytes(in);
			} finally {
				in.close();
			}
			res.setContentLength(content.length);
			ServletOutputStream out = res.getOutputStream();
			out.write(content);
			out.close();
		} else {
			defaultRD.forward(req, res);
		}
	}
	
	public void destroy() {
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		String requestURI = ServletFunc.getRequestURI_withoutContextPath(req);

		// A URI containing "/vfs/" stops here only when refreshContext supplied a VFS servlet;
		// otherwise it falls through to the extension check.
		if (//
		requestURI.indexOf("/vfs/") > -1 //
				&& handVfsResquest(req, res)) {

			return;
		} else {
			//不带静态资源扩展名的请求
			boolean containsExt = false;
			for (String ext : fileexttype) {
				if (requestURI.indexOf(ext) >= 0) {
					containsExt = true;
					break;
				}
			}
			// Requests with no listed extension never reach the JS/CSS handling below.
			// "/resource/" paths go to the resource servlet when one is set, and everything else
			// goes to Spring MVC.
			if (!containsExt) {
				if (//
				requestURI.indexOf("/resource/") > -1 && handResourceResquest(req, res)) {

					return;
				}
				//退回到spring mvc
				super.service(req, res);//
				return;
			}
		}

		// The gzip header is set before any forward so the forwarded response carries it; URIs
		// with "/vfs/" never get it.
		if (requestURI.endsWith(".js")) {
			res.setContentType("text/javascript; charset=UTF-8");
			//启动时已判断是否存在gzip资源，存在则按gzip返回，vfs资源除外
			if (hasGzipResource && requestURI.indexOf("/vfs/") < 0) {
				res.setHeader("Content-Encoding", "gzip");
			}
		}

		// From here on overwriteResourceLoader must already have been set by refreshContext, since
		// the lookup below uses it without a check.
		if (filter_js_css(req, res, requestURI)) {
			return;
		}

		// 存在覆盖资源时转发到覆盖路径
		String overwritePath = overwriteResourceLoader.getOverwritePath(requestURI);
		// A non-empty overwrite path is forwarded to. An empty path or a null dispatcher leaves
		// the request to Spring MVC.
		if (!StrFunc.isNull(overwritePath)) {
			RequestDispatcher dp = req.getRequestDispatcher(overwritePath);
			if (dp != null) {
				dp.forward(req, res);
				return;
			}
		}

		super.service(req, res);//
	}

	/**
	 * 处理Vfs请求
	 * @param httpRequest
	 * @param httpResponse
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	protected boolean handVfsResquest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
		// Returns true whenever the VFS servlet exists, whatever it wrote, so service stops there.
		if (vfsServlet != null) {
			vfsServlet.service(httpRequest, httpResponse);
		} else {
			return false;
		}
		return true;
	}

	protected boolean handResourceResquest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
		if (resourceServlet != null) {
			resourceServlet.service(httpRequest, httpResponse);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 处理.js，.css请求
	 * @param httpRequest
	 * @param httpResponse
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	protected boolean filter_js_css(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String requestURI) throws ServletException, IOException {

		// 检查是否有jsget多个文件的情况， name.relativjsfilepath,relativjsfilepath
		if (requestURI.indexOf(',') > -1 && requestURI.charAt(requestURI.length() - 2) == 'j') {
			// Reached for comma lists whose second-to-last character is 'j'. For example,
			// "/eui/a.js,b.js" becomes "/js.do?get=/eui/a.js,b.js", so one response serves several
			// scripts.
			String uri = "/js.do?get=" + requestURI;
			RequestDispatcher dp = httpRequest.getRequestDispatcher(uri);
			if (dp != null) {
				dp.forward(httpRequest, httpResponse);
				return true;
			}
		}
		// A 'j' in second-to-last position is the test for ".js" here. Everything else, ".css"
		// included, takes the else branch, where a URI ending "ext.css" gets a generated
		// stylesheet.
		if (//
		requestURI.length() > 3 //
				&& requestURI.charAt(requestURI.length() - 2) == 'j') {

			httpResponse.setContentType("text/javascript; charset=UTF-8");
			// sys.js has its own handling through forward_xui_sys_js; other JS URIs continue below
			// with the content type already set.
			if (requestURI.endsWith("eui/sys.js")) {
				//为js变量赋值 xui方式
				forward_xui_sys_js(httpResponse, httpRequest);
				return true;
			}
		} else {
			if (requestURI.endsWith("ext.css")) {
				forward_ext_css(httpRequest, httpResponse);
				return true;
			}
		}

		// Paths that embed /eui/ or /eweb/ after a prefix are forwarded first. URIs starting with
		// "/vfs/" are then left to the caller, and ".merge.js" names, which have no file, go to
		// js.do.
		if (forward_xui_other_js_css(httpRequest, httpResponse, requestURI)) {
			return true;
		}
		if (requestURI.startsWith("/vfs/")) {
			// vfs资源不处理
			return false;

		} else if (requestURI.endsWith(".merge.js")) {//合并的js没有实际文件，转给js.do处理
			String uri = "/js.do?get=" + requestURI;
			RequestDispatcher dp = httpRequest.getRequestDispatcher(uri);
			if (dp != null) {
				dp.forward(httpRequest, httpResponse);
				return true;
			}
		}

		return false;
	}

	/**
	 * 判断是否需要gzip
	 * @param requestURI
	 * @return
	 */
	private boolean isGzipResource(String requestURI){
		if (!StrFunc.isNull(requestURI) && (requestURI.endsWith(".css") || requestURI.endsWith(".js"))) {
			return true;
		}
		return false;
	}
	/**
	 * 输出引入ext/resources/css/ext-all-notheme.css和
	 * ext/resources/css/xtheme-皮肤.css的样式内容，这样可以使用到浏览器的缓存作用
	 * @param req
	 * @param res
	 * @throws IOException
	 */
	protected void forward_ext_css(HttpServletRequest req, HttpServletResponse res) throws IOException {
		// A fresh conditional request gets a 304 and no body.
		if (useClientCache(res, req)) {
			return;
		}
		res.setContentType("text/css; charset=UTF-8");
		PrintWriter out = res.getWriter();
		try {
			//默认皮肤coolblue
			out.print(getExtStyleContent(req, DEFAULTSTYLE));
		} finally {
			out.close();
		}
	}

	/**
	 * 生成引入ext样式及指定皮肤样式的css内容
	 * @param req
	 * @param theme
	 * @return
	 */
	protected String getExtStyleContent(HttpServletRequest req, String theme) {
		// An empty theme yields an empty body. Theme "coolblue" gives an @charset line and two
		// @import lines, the second ending in "xtheme-coolblue.css", each prefixed with the value
		// of ServletFunc.getContextPath.
		if (StrFunc.isNull(theme)) {
			return "";
		}
		String contextPath = ServletFunc.getContextPath(req);
		StringBuffer style = new StringBuffer(128);
		style.append("@charset \"UTF-8\";\n");
		style.append("@import \"").append(contextPath).append("eui/third/ext/resources/css/ext-all-notheme.css\";\n");
		style.append("@import \"").append(contextPath).append("eui/third/ext/resources/css/xtheme-").append(theme).append(".css\";\n");
		return style.toString();
	}

	/**
	 * 输出皮肤下属于xui的各类css，先是公用的皮肤eui/themes/皮肤，后是eui/pages/themes/皮肤
	 * @param req
	 * @param res
	 * @throws IOException
	 */
	protected void forward_xui_css(HttpServletRequest req, HttpServletResponse res) throws IOException {
		if (useClientCache(res, req)) {
			return;
		}
		res.setContentType("text/css; charset=UTF-8");
		PrintWriter out = res.getWriter();
		try {
			//默认皮肤coolblue
			out.print(getStyleContent(req, DEFAULTSTYLE));
		} finally {
			out.close();
		}
	}

	/**
	 * 生成引入global.css及指定皮肤下各css的内容
	 * @param req
	 * @param theme
	 * @return
	 */
	protected String getStyleContent(HttpServletRequest req, String theme) {
		if (StrFunc.isNull(theme)) {
			return "";
		}
		String contextPath = ServletFunc.getContextPath(req);
		StringBuffer style = new StringBuffer(128);
		style.append("@charset \"UTF-8\";\n");
		style.append("@import \"").append(contextPath).append("eui/css/global.css\";\n");
		style.append("@import \"").append(contextPath).append("eui/themes/").append(theme).append("/_components.css\";\n");
		style.append("@import \"").append(contextPath).append("eui/pages/themes/").append(theme).append("/taglibs.css\";\n");
		return style.toString();
	}

	/**
	 * 把路径中间出现的/eui/或/eweb/之后的部分作为资源路径进行转发
	 * @param httpRequest
	 * @param httpResponse
	 * @param requestURI
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	protected boolean forward_xui_other_js_css(HttpServletRequest httpRequest, //
			HttpServletResponse httpResponse, String requestURI) throws ServletException, IOException {
		String filepath;
		int i = requestURI.indexOf("/overwrite/");
		// A URI containing "/overwrite/" sets i to 0, which fails the i > 0 test, so such URIs are
		// not forwarded here and go on to the overwrite lookup in service.
		if (i >= 0) {
			i = 0;
		} else {
			i = requestURI.lastIndexOf("/eui/");
			if (i < 0) {
				i = requestURI.lastIndexOf("/eweb/");
			}
		}
		// The i > 0 test also rejects a marker at position 0. "/app/eui/x.js" forwards to
		// "/eui/x.js", but "/eui/x.js" itself returns false, so a forwarded request is not
		// forwarded again.
		if (i > 0) {
			filepath = requestURI.substring(i);
			httpRequest.getRequestDispatcher(filepath).forward(httpRequest, httpResponse);
			return true;
		}
		return false;
	}

	/**
	 * 后台获取不到文件的压缩资源后，进行404，这里再跳转到对应的未压缩的文件内容
	 * 
	 * request 属性中存放了 filter 转发的过来的 js，css uri（不是jsgz文件的 uri），
	 * 这时直接转到原始的 js 文件uri路径上，内容就是原始的js或者css文件
	 * 
	 * @return true 表示处理成功，并且也不用flush
	 */
	public final static boolean process_js_css_404(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The attribute holds the uncompressed JS or CSS URI; the length > 2 test rejects null,
		// empty or very short values.
		String resourceUri = (String) request.getAttribute(XUIServlet.FORWARD_BY_FILTER_JS_CSS);
		if (resourceUri != null && resourceUri.length() > 2) {
			// 防止多次处理
			request.removeAttribute(XUIServlet.FORWARD_BY_FILTER_JS_CSS);
			request.setAttribute(XUIServlet.FORWARD_BY_404, Boolean.TRUE);
			// Content-Encoding is cleared because the body that follows is the uncompressed file.
			response.setHeader("Content-Encoding", null);
			ServletFunc.resetResponse(response);//清空已经写好的错误对象，响应头等信息，等待正常返回的内容
			// If the file is missing, the response stays reset and false is returned, leaving the
			// error to the caller. isResourceExists calls getSession(), which creates a session
			// when none exists.
			if (isResourceExists(request, resourceUri)) {
				response.setStatus(HttpServletResponse.SC_OK);
				// Any URI not ending in ".js" is treated as CSS.
				if (resourceUri.endsWith(".js"))
					response.setContentType("text/javascript; charset=UTF-8");
				else
					response.setContentType("text/css; charset=UTF-8");
				// forward 到 js，css 源代码上
				request.getRequestDispatcher(resourceUri).forward(request, response);
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断资源是否有gz文件
	 * @return
	 */
	public final static boolean hasJsGzFile() {
		// Holds the RunTimeConfig.isRuntime() value captured by the latest init, and is false
		// before any init.
		return hasGzipResource;
	}

	protected String get_util_js_gz() {
		return "/eui/util.jsgz";
	}

	protected String get_sys_js() {
		return SANLIB_JS_SYS_JSP;
	}

	protected void forward_xui_sys_js(HttpServletResponse res, HttpServletRequest req) throws ServletException, IOException {
		if (useClientCache(res, req)) {
			return;
		}
		// The "sysjs" attribute is never null for the forwarded page: an unset or empty extension
		// script becomes "".
		req.setAttribute("sysjs", StrFunc.isNull(EXTENDSYSJS) ? "" : EXTENDSYSJS);
		req.getRequestDispatcher(get_sys_js()).forward(req, res);
	}
	/**
	 * Static, so the one value set through setExtendSysJs applies to every instance and every
	 * request.
	 */
	private static String EXTENDSYSJS = null;

	public static void setExtendSysJs(String extendsysjs) {
		EXTENDSYSJS = extendsysjs;
	}

	private boolean useClientCache(HttpServletResponse res, HttpServletRequest req) throws IOException {
		// An If-Modified-Since value five minutes old passes modifiedtime + 600000 > now and gets
		// a 304. One eleven minutes old, or a value of 0 or less, falls through. Last-Modified is
		// then set to the current time, so each full response starts a new ten-minute window.
		long modifiedtime = ServletFunc.getDateHeader(req, "if-modified-since");
		if (modifiedtime > 0 && (modifiedtime + 10 * 60 * 1000 > System.currentTimeMillis())) {
			// 10分钟之内不需要客户端验证资源是否有修改。
			ServletFunc.resetResponse(res);
			// On Apusic the 304 is set as a plain status; on other servers sendError is used.
			if (ServerDetector.isApusic()//
			) {
				res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			} else {
				res.sendError(HttpServletResponse.SC_NOT_MODIFIED);
			}
			return true;
		}
		res.setDateHeader("Last-Modified", System.currentTimeMillis());
		return false;
	}

	/**
	 * 得到一个应用程序中文件或文件夹的Last-Modified
	 * @param context
	 * @param fileName
	 * @return
	 */
	private static long getResourceLastModified(ServletContext context, String fileName) {
		String realPath = context.getRealPath(fileName);
		if (realPath == null || realPath.length() == 0)
			return 0;
		File f = new File(realPath);
		if (f.exists() || f.isFile()) {
			return f.lastModified();
		}
		return 0;
	}

	/**
	 * 判断一个应用中的文件是否存在
	 * @param req
	 * @param fileName 文件名,必须以"/"开始
	 * @return
	 */
	private static boolean isResourceExists(HttpServletRequest req, String fileName) {
		// The stream is opened only to test that the file exists and is closed at once. An
		// IOException on close is ignored, and the file still counts as found.
		InputStream in = req.getSession().getServletContext().getResourceAsStream(fileName);
		if (in != null) {
			try {
				in.close();
			} catch (IOException ex) {
			}
			return true;
		}
		return false;
	}
}
