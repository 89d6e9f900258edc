/*
 * Chooses the view for Spring Boot's error handling and fills the request attributes the error
 * page reads: texts, icons, trace detail and user agent. Mobile devices get a separate view, with
 * errorMsg also set.
 */
package com.mellavex.eweb.web;

import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.web.ErrorViewResolver;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

@Component
public class EsenErrorViewResolver implements ErrorViewResolver{

	public ModelAndView resolveErrorView(HttpServletRequest request,
			HttpStatus status, Map<String, Object> model) {		
		// Only 404 is treated as a status; every other status is sorted by exception class below.
		boolean is404 = status==HttpStatus.NOT_FOUND;
		
		String exception = (String)model.get("exception");
		String trace = (String)model.get("trace");
		String message = (String)model.get("message");
		String view = initProperties4Html(request,exception,message,trace,is404);
		
		return new ModelAndView(view,model);
	}
	
	//初始化出现在页面上的属性
	private String initProperties4Html(HttpServletRequest request,String exception,String message,String trace,boolean is404){
		// Classes are compared by their full name string, so subclasses of these exceptions do not
		// count.
		boolean isSecurityExceptionClass="com.mellavex.exception.PermissionDenyException".equals(exception);
		boolean isBusinessLogicException="com.mellavex.exception.BusinessLogicException".equals(exception);

		//权限异常
		boolean isSecurityException = !is404&&isSecurityExceptionClass;
		
		// A 404 shows fixed localized text; any other error shows the model's message.
		String errorText = is404?I18N.getString("ES.COMMON.PAGENOTEXIT","您所请求的页面不存在。"):StrFunc.null2blank(message);
		request.setAttribute("errorText", errorText);
		// Outside 404 this carries the trace formatted by StrFunc.formatJsStr, not the message.
		String errorTextJs = is404?I18N.getString("ES.COMMON.PAGENOTEXIT","您所请求的页面不存在。"):StrFunc.null2blank(StrFunc.formatJsStr(trace));
		request.setAttribute("errorTextJs", errorTextJs);
		
		String errorIcon = null;
		// The order decides: 404 first, then permission denied (only outside 404), then business
		// logic, else 500.
		if(is404){
			errorIcon = "eweb/sysmgr/images/error/404.gif";
		}else if(isSecurityException){
			errorIcon = "eweb/sysmgr/images/error/simple_permission_exception.gif";
		}else if(isBusinessLogicException){
			errorIcon = "eweb/sysmgr/images/error/simple_exception.gif";
		}else{
			errorIcon = "eweb/sysmgr/images/error/500.gif";
		}
		// The trailing slash lets the relative icon paths join: "/app" gives
		// "/app/eweb/sysmgr/images/error/404.gif".
		String cp = StrFunc.ensureEndWith(request.getContextPath(),"/");
		request.setAttribute("errorIcon", cp+errorIcon);
		request.setAttribute("pageIcon", cp+"esmain/sysmgr/images/error.gif");
		request.setAttribute("btnDetailIcon", cp+"esmain/sysmgr/images/btdetail.gif");
		
		String errorDetail = null;
		// The trace detail is shown only for errors that are neither 404 nor business-logic.
		if(is404){
			errorDetail = "";
		}else if(isBusinessLogicException){
			errorDetail = "";
		}else{
			errorDetail = StrFunc.null2blank(StrFunc.formatJsStr(trace));
		}
		request.setAttribute("errorDetail",errorDetail);
		
		request.setAttribute("sysErrorCaption", errorText);
		request.setAttribute("errorCaption", I18N.getString("com.mellavex.eweb.web.esenerrorviewresolver.error", "出错啦！"));
		
		request.setAttribute("userAgent", ServletFunc.getUserAgent(request));
		//版本
		request.setAttribute("version", "");

		if (ServletFunc.isMobileDevice(request)) {
			request.setAttribute("errorMsg", errorText);
			return "emobportal/weixin/wxerror";
		}else{
			return getInputForward();
		}
	}

	/**
	 * Desktop view name, used when the request is not from a mobile device.
	 */
	public String getInputForward() {
		return "/eweb/error/error";
	}
}
