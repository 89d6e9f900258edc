/*
 * Servlet filter that passes a request on only if its HTTP method appears in the allowed list, and
 * otherwise answers 405. The list starts as "GET,POST". refreshContext replaces it with the
 * esen.server.http.allwed_methods property, falling back to the default when that property is
 * blank or missing.
 */
package com.mellavex.eweb.webinit;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class HttpMethodFilter implements Filter, RefreshApplicationContextEvent {
	private static final String ESEN_SERVER_HTTP_ALLWED_METHODS = "esen.server.http.allwed_methods";
	private static final String ALLOWED_METHODS = "GET,POST";
	private Environment environment;
	/**
	 * Used until the first refreshContext call.
	 */
	private String allowedMethods = ALLOWED_METHODS;

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void refreshContext(ApplicationContext context) {
		this.environment = context.getBean(Environment.class);
		// Read from whichever Environment bean the refreshed context provides.
		this.allowedMethods = environment.getProperty(ESEN_SERVER_HTTP_ALLWED_METHODS);
		if(allowedMethods == null || allowedMethods.trim().length() == 0){
			allowedMethods = ALLOWED_METHODS;
		}
	}

	public void doFilter(ServletRequest request,ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse res = (HttpServletResponse)response;
		
		// A case-sensitive substring test on the comma list: "GET" is found in "GET,POST", while
		// "PUT" and "get" are rejected.
		if(allowedMethods.contains(req.getMethod())){
			chain.doFilter(request, response);
		}
		else{
			// The chain is not continued; the container sends status 405.
			res.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		}

		
	}

	// 结束时执行的方法
	public void destroy() {

	}
}
