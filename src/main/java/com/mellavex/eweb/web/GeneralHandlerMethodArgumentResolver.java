/*
 * Lets Spring MVC handler methods receive a ClientResult argument: for each supported parameter it
 * builds a ClientResult from the current servlet request and response, and also stores it as a
 * request attribute.
 */
package com.mellavex.eweb.web;

import com.mellavex.eweb.ClientResult;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 处理ClientResult
 *
 */
public class GeneralHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {

	private static final Logger log = LoggerFactory.getLogger(GeneralHandlerMethodArgumentResolver.class);
	
	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		Class<?> parameterType = parameter.getParameterType();
		// True when the parameter type is ClientResult or any supertype of it (Object included),
		// or when it is void.
		return parameterType.isAssignableFrom(ClientResult.class) || parameterType == void.class;
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
	        NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
		log.info("GeneralHandlerMethodArgumentResolver.resolveArgument()", parameter.getParameterType());
		ClientResult result = ClientResult.getInstance(
		        webRequest.getNativeRequest(HttpServletRequest.class),
		        webRequest.getNativeResponse(HttpServletResponse.class));
		// Stored under this request-scope key so other code handling the same request can fetch
		// the same instance.
		webRequest.setAttribute("_request_clientresult_", result, NativeWebRequest.SCOPE_REQUEST);
		return result;
	}

}
