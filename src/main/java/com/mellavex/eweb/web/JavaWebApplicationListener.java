/*
 * Captures the servlet environment at startup and exposes it through static getters.
 * contextInitialized records the ServletContext, its real path, a derived classpath string and a
 * copy of the init parameters, then has Spring autowire this listener. Web files are read through
 * the ServletContext once it is set; otherwise they are read from disk under a web directory
 * guessed from the classes directory. All state is static and stays null or empty until
 * contextInitialized runs.
 */
package com.mellavex.eweb.web;

import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.i18n.I18N;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * javax标准web环境相关操作
 *
 */
public class JavaWebApplicationListener implements ServletContextListener {
	private static final Logger log = LoggerFactory
	        .getLogger(JavaWebApplicationListener.class);

	/**
	 * Set to the startup time in milliseconds, but getApplicationInitializedTime does not read it
	 * and asks ApplicationReadyEventListener instead.
	 */
	private static long applicationInitialized = 0;

	public static long getApplicationInitializedTime() {
		return ApplicationReadyEventListener.getApplicationInitializedTime();
	}

	private static String servletRealPath;
	private static String servletFullClassPath;

	//ServletContext对象，初始化后才赋值
	private static ServletContext svrContext = null;
	private static ServletContextEvent svrContextEvt = null;

	//所有初始的的ServletContext参数值
	private static Map initParams = new HashMap();

	public JavaWebApplicationListener() {
	}

	@Override
	public void contextInitialized(ServletContextEvent ce) {
		log.info("contextInitialized...");
		svrContextEvt = ce;
		applicationInitialized = System.currentTimeMillis();
		svrContext = ce.getServletContext();

		doServletContext(svrContext);

		//修正TransformerFactory
		XmlFunc.fixTransformerFactory();

		//保存ServletContext的所有参数
		Enumeration initParameterNames = ce.getServletContext()
		        .getInitParameterNames();
		// Copies every init parameter so getContextInitParameter can answer later without needing
		// the context.
		while (initParameterNames.hasMoreElements()) {
			Object name = initParameterNames.nextElement();
			initParams.put(name, ce.getServletContext().getInitParameter((String) name));
		}

		//自动将bean注入Listener
		WebApplicationContextUtils
		        .getRequiredWebApplicationContext(ce.getServletContext())
		        .getAutowireCapableBeanFactory().autowireBean(this);
	}

	@Override
	public void contextDestroyed(ServletContextEvent ce) {
		log.info("contextDestroyed...");
		// Only the event reference is cleared; svrContext and the other statics keep their values.
		svrContextEvt = null;
	}

	public static ServletContextEvent getServletContextEvent() {
		return svrContextEvt;
	}

	public static String getServletRealPath() {
		return servletRealPath;
	}

	public static ServletContext getServletContext() {
		return svrContext;
	}

	/**
	 * 获取web目录下文件的内容
	 * 
	 * @param path 包含WEB-INF中的文件名称,类似于/WEB-INF/mysys/mys/mys.cfx;
	 *             或是 /index.jsp
	 * @param charset 编码方式
	 */
	public static String getStringOfWebFile(String path, String charset) {
		try {
			InputStream in = getInputStreamOfWebFile(path);
			// Null when the resource does not exist. The charset defaults to UTF-8 when blank, and
			// the stream is closed in every case.
			if (in == null)
				return null;
			try {
				return StmFunc.stm2Str(in,
				        (StrFunc.isNull(charset) ? "UTF-8" : charset));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			ExceptionHandler.rethrowRuntimeException(e);
			return null;
		}
	}

	/**
	 * 获取ServletReal中文件的输入流对象
	 * 
	 * @param path 包含WEB-INF中的文件名称,类似于/WEB-INF/mysys/mys/mys.cfx;
	 *             或是 /index.jsp
	 */
	public static InputStream getInputStreamOfWebFile(String path) {
		// Until contextInitialized has set svrContext, the file is looked up on disk instead.
		if (svrContext == null)
			return getInputStreamOfWebFile_byGuess(path);
		// getResourceAsStream needs a leading slash, so "index.jsp" becomes "/index.jsp".
		path = StrFunc.ensureStartWith(path, "/");
		return svrContext.getResourceAsStream(path);
	}

	/**
	 * Returns null when no web directory can be guessed, after reporting the missing file through
	 * ExceptionHandler. It also returns null when the file is absent from that directory.
	 */
	private static InputStream getInputStreamOfWebFile_byGuess(String path) {
		try {
			String webpath = guessWebPath();
			if (webpath == null) {
				ExceptionHandler
				        .printCurrentStackTrace(I18N
				                .getString(
				                        "com.mellavex.eweb.web.javawebapplicationlistener.filenotexist",
				                        "没有找到web目录中的文件【{0}】。\r\n服务器当前不是以web方式运行，web目录需要根据class目录猜测。\r\n我们推荐的目录结构与war的相同，即web目录是classes/../../，其中classes是存放class的目录。",
				                        new String[] { path }));
				return null;
			}

			path = StrFunc.ensureStartWith(path, "/");
			File f = new File(webpath + path);
			if (!f.exists()) {
				return null;
			}
			return new FileInputStream(webpath + path);
		} catch (Exception e) {
			log.warn("", e);
			ExceptionHandler.rethrowRuntimeException(e);
			return null;
		}
	}

	//"*"表示尚未猜测，null表示猜测失败
	private static String webPathGuessed = "*";

	private static String guessWebPath() throws Exception {
		// The guess is made only once. The "*" sentinel triggers it, after which the field holds
		// either the path or null, and a null result is never retried.
		if (webPathGuessed != null && webPathGuessed.charAt(0) == '*') {
			// getResource("/") gives the classes root as a URL path, such as
			// /C:/app/WEB-INF/classes/ on Windows, and that leading slash is stripped below. URL
			// escapes such as %20 are then decoded.
			String classpath = JavaWebApplicationListener.class.getResource("/").getPath();
			if (File.separatorChar == '\\') //Windows下形如/C:/...，去掉开头的/
				classpath = StrFunc.ensureNotStartWith(classpath, "/");
			classpath = StrFunc.ensureEndWith(classpath, "/");
			classpath = StrFunc.unescapeURIComponent(classpath);
			// From .../app/WEB-INF/classes/ this yields .../app/WEB-INF/classes/../.., which is
			// the web root .../app in a war-style layout. The guess is kept only if
			// WEB-INF/web.xml exists there.
			webPathGuessed = classpath + "../..";

			File webxml = new File(webPathGuessed + "/WEB-INF/web.xml");
			if (!webxml.exists()) {
				webPathGuessed = null;
			}
		}
		return webPathGuessed;
	}

	public static String getServletClassPath() {
		return servletFullClassPath;
	}

	/**
	 * 根据参数名获取servletContext的初始化参数值 此方法只用于web.xml中有相应配置的情形下
	 */
	public static String getContextInitParameter(String name) {
		// Null for names absent from web.xml, or for any name before contextInitialized has run.
		return (String) initParams.get(name);
	}

	//获取一些路径地址
	private void doServletContext(ServletContext servletContext) {
		//获取ServletContext实例的真实物理路径
		try {
			// getRealPath returns null when the container cannot map the path to the filesystem,
			// for example an unexpanded war; that case takes the WebLogic branch below.
			servletRealPath = servletContext.getRealPath("/");
		} catch (Exception ex) {
			log.warn("", ex);
		}
		try {
			String webinfpath = "";
			if (servletRealPath != null) {
				webinfpath = FileFunc.includePathSeparator(servletRealPath)
				        + FileFunc.includePathSeparator("WEB-INF");
				String libpath = webinfpath + "lib";
				String classespath = webinfpath + "classes";
				// Builds a semicolon-separated list of every plain file in WEB-INF/lib followed by
				// WEB-INF/classes, for example /app/WEB-INF/lib/a.jar;/app/WEB-INF/classes. The
				// jar order is whatever listFiles returns.
				StringBuffer buf = new StringBuffer();
				File lib = new File(libpath);
				if (lib.exists() && lib.isDirectory()) {
					File[] jars = lib.listFiles();
					for (int i = 0; i < jars.length; i++) {
						if (jars[i].isFile()) {
							buf.append(jars[i].getAbsolutePath());
							buf.append(';');
						}
					}
				}
				buf.append(classespath);
				//设置servlet上下文应用的纯classpath路径
				servletFullClassPath = buf.toString();
			} else {
				//servletRealPath获取不了的情况，服务器为weblogic时用以下模式获取classpath
				Class cls = servletContext.getClass();
				// The context class is matched by name and its method is called by reflection, so
				// no WebLogic type is needed at compile time. On other containers
				// servletFullClassPath stays null.
				if (cls.getName().equals("weblogic.servlet.internal.WebAppServletContext")) {
					Method getFullClasspath = cls.getMethod("getFullClasspath", null);
					servletFullClassPath = (String) getFullClasspath
					        .invoke(servletContext, null);
				}
			}
		} catch (Throwable ex) {
			// Throwable is caught, so a failure here only leaves the paths unset and does not stop
			// startup.
			log.warn("", ex);
		}
	}

}
