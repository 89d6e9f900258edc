/*
 * Passes a page title and a target url from request parameters to the titlepage template,
 * unescaping and screening both, and rejects any url that contains a two-level parent path.
 */
package com.mellavex.eweb.action;

import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.security.SecurityFunc;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 带标题的页面，将title和url参数传给页面模板
 */
@RequestMapping("/eweb/titlepage")
@Controller
public class ActionTitlePage{

	@RequestMapping()
	public String toTitlePage(HttpServletRequest req){
		String title = req.getParameter("title");
		title = SecurityFunc.checkSemicolon(title);
		String url = StrFunc.unescape(req.getParameter("url"));
		url = SecurityFunc.checkXSSParam(url);
		SecurityFunc.checkSemicolon(url);
		// A url such as a/../../b is refused with a runtime exception before any request attribute
		// is set.
		if(url!=null&&url.indexOf("../../")!=-1){
			ExceptionHandler.throwRuntimeException("com.mellavex.eweb.action.actiontitlepage.urlillegal", "参数“{0}”含有非法字符", new Object[]{url});
		}
		req.setAttribute("title", SecurityFunc.checkXSSParam(StrFunc.unescape(title)));
		req.setAttribute("url", url);
		return "eweb/templet/titlepage";
	}
	
}
