/*
 * Base for Spring-mapped controllers. handle sets the request encoding and no-cache headers,
 * stores the locale, then calls resoureForward when the forwardwith parameter is "resource", or
 * the subclass's execute otherwise. Any exception from either path sets the es_isview request
 * attribute. A BusinessLogicException is rethrown unchanged, including when it is the unwrapped
 * root of a ServletException, and other exceptions go to handleException, which subclasses may
 * override.
 */
package com.mellavex.eweb.action;

import com.mellavex.exception.BusinessLogicException;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.security.SecurityFunc;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.util.WebUtils;

/**
 * 接受外部请求的动作基类，子类需要重写其中的{@link #execute(HttpServletRequest,HttpServletResponse)}方法即可。
 * <p>
 * 除此之外{@link Action}对其子类动作还做了一些封装
 * 
 */
public abstract class Action {

	/**
	 * @param response 以html的格式输出内容
	 */
	public void setContentTypeToHTML(HttpServletResponse response) {
		response.addHeader("content-type", "");
	}

	/**
	 * True only when the forwardwith parameter equals "resource" exactly; a missing parameter
	 * gives false.
	 */
	protected boolean isForwardResource(HttpServletRequest request, HttpServletResponse response) {
		String forwardWith = request.getParameter("forwardwith");
		return "resource".equals(forwardWith);
	}

	/**
	 * 在这里捕获了异常，交给{@link #handleException(HttpServletRequest, Throwable)}处理
	 * @param request
	 * @param response
	 * @param locale spring注入的区域编码
	 * @return
	 * @throws Exception
	 */
	@RequestMapping
	public final String handle(HttpServletRequest request, HttpServletResponse response, Locale locale) throws Exception{
		initHeadParams(request, response);
		// add i18n locale 
		request.setAttribute("locale", locale);
		try {
			if(isForwardResource(request, response)) {
				// A null prefix returns every request parameter under its full name, so rid and
				// all others reach resoureForward.
				Map<String,Object> parameters = WebUtils.getParametersStartingWith(request, null);
				String rid = (String)parameters.get("rid");
				// rid goes through the XSS check before being unescaped, and the unescaped value
				// becomes the resource id.
				rid = SecurityFunc.checkXSSParam(rid);
				return resoureForward(null, StrFunc.unescape(rid), parameters, request, response);
			} else {
				return execute(request, response);
			}
		} catch (BusinessLogicException be) {
			request.setAttribute("es_isview", true);
			throw be;
		} catch (ServletException e) {
			request.setAttribute("es_isview", true);
			// Unwraps the cause chain: the root cause's own cause, reduced further by
			// getExceptionRoot, replaces rootCause when non-null, so a BusinessLogicException
			// buried under the servlet layer is still rethrown as is.
			Throwable rootCause = e.getRootCause();
			if(rootCause != null){
				Throwable rc = rootCause.getCause();
				if(rc!=null){
					rc = ExceptionHandler.getExceptionRoot(rc);
				}
				if(rc!=null){
					rootCause = rc;
				}
				if(rootCause instanceof BusinessLogicException){
					throw (BusinessLogicException)rootCause;
				}
				handleException(request, rootCause);
			}else {
				handleException(request, e);
			}
		} catch (Exception e) {
			request.setAttribute("es_isview", true);
			handleException(request, e);
		}
		// Reached only when handleException returns without throwing; the default rethrows, so
		// null comes back only through an overriding handler.
		return null;
	}

	private void initHeadParams(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException {
		// UTF-8 is set only when the client declared no encoding; this must happen before any
		// parameter is read, which is why handle calls it first.
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}

		response.setHeader("P3P", "CP=\"IDC DSP COR CURa ADMa OUR IND PHY ONL COM STA\"");

		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "No-cache");
		response.setDateHeader("Expires", 0);
	}

	/**
	 * The default delegates to ExceptionHandler.rethrowRuntimeException; overrides can record the
	 * error on the request instead.
	 */
	protected void handleException(HttpServletRequest request, Throwable e) {
		ExceptionHandler.rethrowRuntimeException(e);
	}

	/**
	 * 子类实现这个方法
	 * @param request
	 * @param response
	 * @return
	 */
	public abstract String execute(HttpServletRequest request, HttpServletResponse response) throws Exception;

	/**
	 * Default view name used by resoureForward; null here means no view.
	 */
	public String getInputForward() {
		return null;
	}

	public static String forward(String url, HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// Forwards only when the container returns a dispatcher, and always returns null so
		// callers can pass it on as "no view".
		RequestDispatcher rd = req.getRequestDispatcher(url);
		if (rd != null) {
			rd.forward(req, res);
		}
		return null;
	}
	
	/**
	 * 给页面中的对象处理函数重写，凡是页面url的rid参数是以forwardwith=resource形式的
	 * @return
	 * @throws Exception 
	 */
	protected String resoureForward(String oper, String resourceid, Map<String,Object> parameters, HttpServletRequest req, HttpServletResponse res) throws Exception {
		// The default ignores all arguments and returns getInputForward(); handle passes null for
		// oper.
		return getInputForward();
	}
	
}
