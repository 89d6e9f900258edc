/*
 * Registers two test servlets at the root context. One serves files from VFS_ROOT/teste-files. The
 * other passes real requests through Filter_XUI, and it also answers /eui/sys.jsp, where
 * Filter_XUI forwards.
 */
package com.mellavex.eweb.webinit.teste;

import com.mellavex.eweb.Filter_XUI;
import com.mellavex.eweb.WebTestBase;
import com.mellavex.eweb.servlet.Servlet_File2Web;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 测试用的 servlet（根上下文）：文件下载 servlet；用真实请求调用 Filter_XUI 的 servlet
 */
@Configuration
public class TesteServlets {

	@Bean
	public ServletRegistrationBean testeFile2Web() {
		ServletRegistrationBean r = new ServletRegistrationBean(new Servlet_File2Web() {
			protected File getFile(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				// The path info after /teste/file begins with '/', which is stripped, e.g.
				// /teste/file/x.txt gives "x.txt".
				return getFile_pathHasISOChar(WebTestBase.VFS_ROOT + "/teste-files/", req.getPathInfo().substring(1));
			}
		}, "/teste/file/*");
		r.setName("testeFile2Web");
		return r;
	}

	/** /teste/xui/* 交给 Filter_XUI，未处理时输出 chain；/eui/sys.jsp 输出转发来的 sysjs 属性 */
	@Bean
	public ServletRegistrationBean testeXui() {
		ServletRegistrationBean r = new ServletRegistrationBean(new HttpServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
				// This check must come first: a forward to /eui/sys.jsp reaches this same servlet
				// and would otherwise go through Filter_XUI again.
				if (req.getRequestURI().endsWith("/eui/sys.jsp")) {
					res.getWriter().print("sys.jsp sysjs=" + req.getAttribute("sysjs") + " from " + req.getAttribute("javax.servlet.forward.request_uri"));
					return;
				}
				// The lambda runs only when the filter passes the request on, and its "chain"
				// output tells the tests that happened.
				new Filter_XUI().doFilter(req, res, (rq, rs) -> rs.getWriter().print("chain"));
			}
		}, "/teste/xui/*", "/eui/sys.jsp");
		r.setName("testeXui");
		return r;
	}
}
