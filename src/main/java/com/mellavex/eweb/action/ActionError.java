/*
 * Error-page controller mapped to /eweb/error. toErrorPage reads the servlet error status code and
 * the exception from request attributes, lets XUIServlet handle a 404 for script or style
 * resources, then sets the status and content type. initProperties4Html fills request attributes
 * for the view (message, JS-escaped message, icon, detail, captions) according to the exception
 * kind. It returns a mobile view for mobile devices and /eweb/error/error otherwise. Whether the
 * stack-trace detail and the user agent appear depends on the injected SecurityFilterConfig.
 */
package com.mellavex.eweb.action;

import com.mellavex.eweb.XUIServlet;
import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.eweb.web.SecurityFilterConfig;
import com.mellavex.exception.BusinessLogicException;
import com.mellavex.exception.PermissionDenyException;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/eweb/error")
public class ActionError{
	/**
	 * 
	 * @param req
	 * @param res
	 * @return 返回null表示不做forward操作
	 * @throws Exception
	 */
	@RequestMapping
	public String toErrorPage(HttpServletRequest req, HttpServletResponse res) throws Exception{
		Throwable ex;
		req.setAttribute("action", req.getParameter("action"));
		String code = StrFunc.object2str(req.getAttribute("javax.servlet.error.status_code"));
		boolean is404 = StrFunc.compareStr("404", code);
		// When process_js_css_404 reports that it handled the request, null tells Spring that no
		// view is rendered.
		if(is404 && XUIServlet.process_js_css_404(req, res)) {
			return null;
		}
		// The exception is looked up under three attribute names in turn ("exception", the servlet
		// error exception, the JSP exception), and the first non-null one is used.
		ex = (Throwable)req.getAttribute("exception");
		if(ex == null){
			ex = (Throwable)req.getAttribute("javax.servlet.error.exception");
		}
		if(ex == null) {
			ex = (Throwable)req.getAttribute("javax.servlet.jsp.jspException");
		}
		// Uses the error status code when it parses as an int and 500 otherwise; for example, a
		// missing attribute gives 500.
		res.setStatus(StrFunc.str2int(code, HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
		res.setContentType("text/html;charset=UTF-8");

		return initProperties4Html(req, res, ex, is404);

	}

	/**
	 * 根据异常类型设置错误页面所需的属性，返回要跳转的页面
	 */
	private String initProperties4Html(HttpServletRequest req, HttpServletResponse res, Throwable ex, boolean is404) {
		// A PermissionDenyException counts as a security exception only when the status is not
		// 404. The icon chain checks 404 first, then security, then business logic, and falls back
		// to 500.
		boolean isSecurityExceptionClass = ex != null && ex instanceof PermissionDenyException;
		boolean isBusinessLogicException = ex != null && ex instanceof BusinessLogicException;//简单异常
		boolean isSecurityException = !is404 && isSecurityExceptionClass;
		//错误描述
		String errorText = is404 ? I18N.getString("ES.COMMON.PAGENOTEXIT", "您所请求的页面不存在。")
				: StrFunc.null2blank(StrFunc.exceptionMsg2LocalizedStr(ex));
		req.setAttribute("errorText", errorText);

		String errorTextJs = is404 ? I18N.getString("ES.COMMON.PAGENOTEXIT", "您所请求的页面不存在。")
				: StrFunc.null2blank(StrFunc.formatJsStr(StrFunc.exceptionMsg2LocalizedStr(ex)));
		req.setAttribute("errorTextJs", errorTextJs);

		String errorIcon = null;
		if(is404) {
			errorIcon = "eweb/sysmgr/images/error/404.gif";
		} else if(isSecurityException){
			errorIcon = "eweb/sysmgr/images/error/simple_permission_exception.gif";
		} else if(isBusinessLogicException){
			errorIcon = "eweb/sysmgr/images/error/simple_exception.gif";
		} else {
			errorIcon = "eweb/sysmgr/images/error/500.gif";
		}

		// ensureEndWith makes the context path end in "/", so "/app" gives "/app/eweb/sysmgr/...".
		String cp = StrFunc.ensureEndWith(req.getContextPath(), "/");
		req.setAttribute("errorIcon", cp + errorIcon);
		req.setAttribute("pageIcon", cp + "esmain/sysmgr/images/error.gif");
		req.setAttribute("btnDetailIcon", cp + "esmain/sysmgr/images/btdetail.gif");
		// Detail is empty for 404 and business-logic errors and is the JS-escaped exception text
		// otherwise. It is still blanked below unless the configuration includes stack traces.
		String errorDetail = null;
		if(is404) {
			errorDetail = "";
		} else if(isBusinessLogicException) {
			errorDetail = "";
		} else {
			errorDetail = StrFunc.null2blank(StrFunc.formatJsStr(StrFunc.exception2str(ex)));
		}
		req.setAttribute("errorDetail",  securityFilterConfig.isIncludeStacktrace() ? errorDetail : "");
		req.setAttribute("sysErrorCaption", errorText);
		req.setAttribute("errorCaption", I18N.getString("com.mellavex.eweb.action.actionerror.error", "出错啦！"));

		// The user agent is blank whenever the security filter is enabled.
		req.setAttribute("userAgent", securityFilterConfig.isEnable() ? "" : ServletFunc.getUserAgent(req)); //开启安全过滤时屏蔽userAgent
		req.setAttribute("version", "");

		// 判断是否移动设备
		if(ServletFunc.isMobileDevice(req)) {
			// Mobile requests get errorMsg and a separate view, bypassing getInputForward.
			req.setAttribute("errorMsg", errorText);
			return "emobportal/weixin/wxerror";
		}
		return getInputForward();
	}

	@Autowired
	private SecurityFilterConfig securityFilterConfig;

	public String getInputForward() {
		return "/eweb/error/error";
	}
}
