/*
 * Serves virtual-file-system files for request URIs that contain "vfs", deciding in doGet whether
 * to pass the request to the parent class's doGet. doGet strips everything up to "/vfs", joins the
 * rest onto /root and rejects URIs containing a configured blocked fragment or pointing at a
 * directory. Paths matching PATTERN_VFS_URLS go through without login; any other path needs a
 * logged-in operator, otherwise the status is set to 401. initFilterVfs runs after construction
 * and fills filterVfsList from every config/filtervfs.properties on the classpath. The static
 * redirectToResourceInWar forwards or redirects some path-info shapes to resources in the web
 * application, and errorPage forwards failures to an error page carrying the status code.
 */
package com.mellavex.eweb.vfs;

import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.vfs2.Vfs2;
import com.mellavex.vfs2.VfsFile2;
import com.mellavex.vfs2.VfsOperator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * vfs文件的读取和下载Servlet。
 * 如果文件是脚本文件，则检测权限后（用例可登陆）输出；如果是图片、样式表等文件，直接输出。
 * vfs文件分成直接输出的文件和需要检测权限的文件写在头部的静态常量PATTERN_VFS_URLS
 */
@Component
public class VfsServlet extends ActionVfsAbs {
	private static final long serialVersionUID = -5430726583202338164L;
	/**
	 * Request attribute key for the URL as first seen. redirect2file sets it only when it is
	 * absent, so chained forwards keep the first URL.
	 */
	public static final String URL_BEFORE_FORWARD_ATTRIBUTE = "urlBeforeForward";
	private static final Logger log = LoggerFactory.getLogger(VfsServlet.class);

	/**
	 * Substrings that block a request if they occur anywhere in its URI. Stays null when no config
	 * file supplied an entry, and doGet then skips the check.
	 */
	public String[] filterVfsList;

	/**
	 * Optional injection: the field stays null when no such bean exists.
	 */
	@Autowired(required = false)
	private Vfs2 vfs2;
	@Autowired(required = false)
	private VfsOperator vfsOperator;

	@Override
	public Vfs2 getVfs() {
		return vfs2;
	}

	//实际上是有权限的vfs文件，所以直接输出
	private final static Pattern[] PATTERN_VFS_URLS = new Pattern[] { //
	Pattern.compile("/root/portals/login/esp/.+\\.esp"), //
			Pattern.compile("/root/portals/.+\\.(txt|css|js|gif|jpg|png|jpeg|swf|xml|xsl|cab|ico)"), //
			Pattern.compile("/root/products/ebi/sys/coolportal/coolresource/login/.+\\.(txt|css|js|gif|jpg|png|jpeg|swf|xml|xsl|cab|ico)"), //
	};

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The context path is removed, so the "/vfs/" lookup and the patterns work on the
		// application-relative URI.
		String requestURI = ServletFunc.getRequestURI_withoutContextPath(request);
		// A URI without "vfs" returns with nothing written and no status set.
		if (requestURI.indexOf("vfs") <= -1)
			return;
		// Plain substring containment, so an entry matches anywhere: an entry "/secret/" blocks
		// both /vfs/secret/a.js and /vfs/x/secret/b.
		for (int i = 0; filterVfsList != null && i < filterVfsList.length; i++) {
			if (requestURI.indexOf(filterVfsList[i]) > -1) {
				ExceptionHandler.throwRuntimeException("com.mellavex.eweb.vfs.vfsservlet.notaccessfile", "不能直接访问当前文件");//不能直接访问当前文件
			}
		}
		//取得utl的路径部分
		String path = requestURI;
		//检索vfs路径分隔符，取发现位置之后的部门
		int vfsIndex = path.indexOf("/vfs/");
		if (vfsIndex != -1) {
			// Adding 4 keeps the slash after "vfs": "/vfs/portals/a.css" becomes "/portals/a.css".
			path = path.substring(vfsIndex + 4);
		}
		// Every pattern in PATTERN_VFS_URLS starts with /root, so they can only match after this
		// join.
		String filePath = FileFunc.cd_unixlike("/root", path);
		VfsFile2 file = vfs2.getVfsFile(filePath, vfsOperator);
		// A null file passes this check, and the parent doGet handles it.
		if (file != null && file.isDirectory())
			ExceptionHandler.throwRuntimeException("com.mellavex.eweb.vfs.vfsservlet.notaccessfolder", "不能直接访问当前目录");//不能直接访问当前目录

		for (int i = 0; i < PATTERN_VFS_URLS.length; i++) {
			Pattern pattern = PATTERN_VFS_URLS[i];
			Matcher m = pattern.matcher(filePath);
			// The ".." check is on the raw path, not on filePath, so a path containing ".." never
			// takes the no-login route. matches() requires the whole path to fit the pattern.
			if (path.indexOf("..") == -1 && m.matches()) {
				super.doGet(request, response);
				return;
			}
		}
		//不是特殊目录的，需要用户登陆
		if (getVfsOperator(request).isLogined()) {
			super.doGet(request, response);
			return;
		}

		// Only the status is set; no body is written.
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}

	/**
	 * The request is ignored. The one injected operator is returned every time, so the login state
	 * comes from that bean.
	 */
	@Override
	public VfsOperator getVfsOperator(HttpServletRequest request) {
		return vfsOperator;
	}

	/**
	 * find() is used, so only the matched part becomes the target. The first pattern takes a
	 * trailing "/name.do"; the second takes everything from "/esmain/" or "/xui/" up to an image,
	 * xml, xsl or cab extension at the end.
	 */
	private final static Pattern[] Patterns_Obj = new Pattern[] { Pattern.compile("/\\w*\\.do$"),Pattern.compile("(/esmain/|/xui/).+\\.(gif|jpg|png|jpeg|swf|xml|xsl|cab)$") };

	/**
	 * Returns true once the request has been forwarded or redirected. Returns false when the path
	 * info is null or empty or fits none of the shapes.
	 */
	public static boolean redirectToResourceInWar(HttpServletResponse response, HttpServletRequest request) throws IOException, ServletException {
		String path = request.getPathInfo();
		if (path != null && path.length() > 0) { // /esspace/*.do

			// Patterns are tried in order, and the first hit wins.
			for (int i = 0; i < Patterns_Obj.length; i++) {
				if (_matchFile(Patterns_Obj[i], path, response, request)) {
					return true;
				}
			}

			// Example: "/bi22/irpt/portal/x.js" gives "portal/x.js", which becomes
			// "/ebi/sysmgr/portal/x.js"; "/bi22/irpt/a.htm" becomes "/ebi/a.htm".
			int i = path.indexOf("/irpt/");
			if (i > -1) { // /bi22/irpt/*.*
				String bi22path = path.substring(i + 6);
				if (bi22path.startsWith("portal/")) { // /bi22/irpt/portal/*.*
					bi22path = "/ebi/sysmgr/" + bi22path;
				} else {
					bi22path = "/ebi/" + bi22path;
				}
				return VfsServlet.redirect2file(response, request, bi22path);
			}

			return false;
		}
		return false;
	}

	protected static boolean _matchFile(Pattern pattern, String path, HttpServletResponse response, HttpServletRequest request) throws IOException,
			ServletException {
		Matcher m = pattern.matcher(path);
		// Example: the path "/esspace/run.do" with the first pattern gives the group "/run.do",
		// which becomes the dispatch target.
		if (m.find()) {
			String filename = m.group();
			return VfsServlet.redirect2file(response, request, filename);
		}
		return false;
	}

	private static boolean redirect2file(HttpServletResponse response, HttpServletRequest request, String filename) throws IOException, ServletException {

		// A committed response can no longer be forwarded, so a client redirect is sent instead.
		if (response.isCommitted()) {
			VfsServlet.sendRedirect(response, request, filename);
		} else {
			RequestDispatcher rd = request.getRequestDispatcher(filename);
			if (request.getAttribute(URL_BEFORE_FORWARD_ATTRIBUTE) == null) {
				request.setAttribute(URL_BEFORE_FORWARD_ATTRIBUTE, request.getRequestURL().toString());
			}
			rd.forward(request, response);
		}
		return true;
	}

	private static void sendRedirect(HttpServletResponse response, HttpServletRequest request, String filename) throws IOException {
		// The query string from ServletFunc.getQueryString is appended as returned, with no
		// separator added.
		String uri = request.getContextPath() + "/" + filename;
		String params = ServletFunc.getQueryString(request);
		if (params != null) {
			uri += params;
		}
		response.sendRedirect(uri);
	}

	@Override
	protected void errorPage(int errorcode, HttpServletResponse response, HttpServletRequest request, VfsFile2 vf, Exception ex) throws IOException,
			ServletException {
		// The status is set before forwarding. The exception goes under the standard servlet error
		// attribute so the error page can read it.
		response.setStatus(errorcode);
		if (ex != null) {
			request.setAttribute(RequestDispatcher.ERROR_EXCEPTION, ex);
		}
		RequestDispatcher rd = request.getRequestDispatcher("/error.sa?code=" + errorcode);
		rd.forward(request, response);
	}

	/**
	 * 初始化所有需要前台过滤不能直接访问的vfs文件，读取config/filtervfs.properties
	 * 的filtervfs值
	 */
	@PostConstruct
	public void initFilterVfs() {

		// A set, so entries repeated across files are stored once.
		HashSet<String> filtervfs = new HashSet<String>();
		try {
			//读取所有classpath下的config/filtervfs.properties配置文件
			Enumeration<URL> urls = ClassUtils.getDefaultClassLoader().getResources("config/filtervfs.properties");
			//循环配置文件获取filtervfs值，保存所有的路径
			while (urls.hasMoreElements()) {
				Properties prop = new Properties();
				// The stream is closed in finally, even when load fails.
				InputStream in = urls.nextElement().openStream();
				try {
					prop.load(in);
				} finally {
					IOUtils.closeQuietly(in);
				}
				Set<Object> keySet = prop.keySet();
				for (Object key : keySet) {
					if ("filtervfs".equals(key)) {
						// Entries are split on commas and not trimmed, so "a, b" yields "a" and "
						// b". Entries that StrFunc.isNull rejects are skipped.
						String[] list = prop.getProperty((String) key).split(",");
						for (String uri : list) {
							if (StrFunc.isNull(uri)) {
								continue;
							}
							filtervfs.add(uri);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure stops reading the remaining files but keeps the entries gathered so far.
			log.error(I18N.getString("com.mellavex.eweb.vfs.vfsservlet.readconfigfail", "从{0}加载配置文件出现异常：{1}", new Object[] {
					"/config/filtervfs.properties", ExceptionUtils.getFullStackTrace(e) }));
		}
		// When nothing was collected, filterVfsList keeps its previous value, which is null at
		// first.
		if (filtervfs != null && filtervfs.size() > 0) {
			filterVfsList = new String[filtervfs.size()];
			filtervfs.toArray(filterVfsList);
		}

	}

}
