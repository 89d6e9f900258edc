package com.mellavex.eweb.webinit.testd;

import org.springframework.stereotype.Component;

import com.mellavex.eweb.EsenHandlerInterceptor;

/** 同 A，只拦截 /testd/str 和 /testd/map，顺序在前 */
@Component
@EsenHandlerInterceptor(includePatterns = { "/testd/str", "/testd/map" }, order = 1)
public class TestdInterceptorB extends TestdInterceptorA {
}
