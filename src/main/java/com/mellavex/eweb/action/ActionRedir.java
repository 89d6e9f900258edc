/*
 * Handles a redirect request. When a JSESSIONID parameter survives the XSS check, it is set as a
 * cookie and the client is redirected to the checked url header, or to index.do. Otherwise the
 * current session id is written back as plain text.
 */
package com.mellavex.eweb.action;

import com.mellavex.util.security.SecurityFunc;

import java.io.PrintWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 一个专门用于Cookie重定向的Action
 */
@Controller
@RequestMapping("/redir")
public final class ActionRedir extends Action {
	
	/** JSESSIONID参数的名称 */
	private static final String JSESSIONID = "JSESSIONID";
	
	/**
	 * 入口动作 
	 */
	@Override
	public String execute(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String jsessionid = req.getParameter(JSESSIONID);
		jsessionid = SecurityFunc.checkXSSParam(jsessionid);
		if (jsessionid != null) {
			res.addCookie(new Cookie(JSESSIONID, jsessionid));
			String url = SecurityFunc.checkHttpHeader(req, "url");
			// A null result from the url header check falls back to index.do.
			res.sendRedirect(url!=null ? url : "index.do");
		} else {
			PrintWriter out = res.getWriter();
			out.print("JSESSIONID=" + SecurityFunc.filter(req.getSession().getId()));
			out.close();
		}
		return null;
	}
}
