/*
 * Each interceptor appends the last letter of its runtime class name to X-Testd-Ic, so the header
 * records which interceptors ran and in what order; B reuses this code.
 */
package com.mellavex.eweb.webinit.testd;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import com.mellavex.eweb.EsenHandlerInterceptor;

/** 把类名的末字母接到 X-Testd-Ic 头后面；顺序在 B 之后 */
@Component
@EsenHandlerInterceptor(value = "/testd/**", excludePatterns = "/testd/map", order = 2)
public class TestdInterceptorA extends HandlerInterceptorAdapter {
	@Override
	public boolean preHandle(HttpServletRequest req, HttpServletResponse res, Object handler) {
		// getClass() is the runtime class, so a subclass appends its own letter.
		String h = res.getHeader("X-Testd-Ic"), n = getClass().getSimpleName();
		res.setHeader("X-Testd-Ic", (h == null ? "" : h) + n.charAt(n.length() - 1));
		return true;
	}
}
