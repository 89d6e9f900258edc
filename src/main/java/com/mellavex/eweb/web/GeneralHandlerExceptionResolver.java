/*
 * Controller advice that turns exceptions thrown by controllers into responses. Failed parameter
 * conditions become a runtime exception with a readable message. Bind errors are written to the
 * client through ClientResult. For business-logic, remote-call and other exceptions, Ajax requests
 * and requests not marked es_isview are logged and answered with a ClientResult; the others are
 * rethrown so page error handling takes over.
 */
package com.mellavex.eweb.web;

import com.mellavex.eweb.ClientResult;
import com.mellavex.exception.BusinessLogicException;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import feign.RetryableException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.UnsatisfiedServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
@Configuration
@ConditionalOnWebApplication
public class GeneralHandlerExceptionResolver {
    @Autowired
    private SecurityFilterConfig securityFilterConfig;
	private static final Logger log = LoggerFactory.getLogger(GeneralHandlerExceptionResolver.class);
	/**
	 * 
	 *客户端请求参数不满足条件,该异常的父类为ServletRequestBindingException
	 */
	@ExceptionHandler(UnsatisfiedServletRequestParameterException.class)
	public void resolveException(UnsatisfiedServletRequestParameterException exception,HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Example: groups {"a=1","b"} and {"c"} give "\"a=1, b\" OR \"c\" not met for actual
		// request parameters ".
		StringBuilder sb = new StringBuilder();
		int i = 0;

		List<String[]> paramConditions = exception.getParamConditionGroups();
		for(String[] conditions:paramConditions) {
			if(i>0) {
				sb.append(" OR ");
			}
			sb.append("\"").append(StringUtils.arrayToDelimitedString(conditions, ", ")).append("\"");
			i++;
		}
		sb.append(" not met for actual request parameters ");
		// Throws instead of writing a response, so the exception leaves this handler.
		com.mellavex.util.ExceptionHandler.throwRuntimeException(sb.toString());
	}
	
	@ExceptionHandler
	public String resolveBindException(BindException exception,HttpServletRequest request, HttpServletResponse response) throws Exception {
		BindingResult bindingResult = exception.getBindingResult();
		// A field error is preferred; otherwise the global error is used.
		ObjectError error = bindingResult.hasFieldErrors() ? bindingResult.getFieldError() : bindingResult.getGlobalError();
		// Each getInstance is paired with releaseInstance in finally, so the instance is released
		// even if writeTo fails.
		ClientResult result = ClientResult.getInstance(request,response);
		try {
			result.setResultException(new RuntimeException(error.getDefaultMessage()));
			result.writeTo(request, response);
		}finally{
			result.releaseInstance();
		}
		return null;
	}
	
	@ExceptionHandler
	public void resolveBusinessLogicException(BusinessLogicException exception,HttpServletRequest request, HttpServletResponse response) throws Exception {
		String reqType = request.getHeader("X-Requested-With");
		// A request counts as Ajax when its X-Requested-With header equals "XMLHttpRequest".
		boolean isAjax = StrFunc.compareStr("XMLHttpRequest", reqType);
		
		// es_isview is read as a boolean that defaults to false, so the result is written unless a
		// non-Ajax request has es_isview set to true.
		if(isAjax || !StrFunc.parseBoolean(request.getAttribute("es_isview"),false)){
			log.error(exception.getMessage(),exception);			
			ClientResult result = ClientResult.getInstance(request, response);
			try {
				// The configuration decides whether the full exception is sent. Otherwise only the
				// message goes out, with localized fallback text when the message is null.
				if(securityFilterConfig.isIncludeStacktrace()){
					result.setResultException(exception);
				}else{
					result.setResultError(StrFunc.null2default(exception.getMessage(), I18N.getString("com.mellavex.eweb.web.generalhandlerexceptionresolver.nullexception", "出现空指针!具体问题请看日志")));
				}
				result.writeTo(request, response);
			}finally{
				result.releaseInstance();
			}
			
		}else{
			com.mellavex.util.ExceptionHandler.rethrowRuntimeException(exception);	
		}	
	}

	@ExceptionHandler(RetryableException.class)
	public void resolveRetryableException(RetryableException exception, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String reqType = request.getHeader("X-Requested-With");
		boolean isAjax = StrFunc.compareStr("XMLHttpRequest", reqType);

		if (isAjax || !StrFunc.parseBoolean(request.getAttribute("es_isview"), false)) {
			log.error(exception.getMessage(), exception);
			ClientResult result = ClientResult.getInstance(request, response);
			try {
				// Wraps the cause in a localized "remote server unreachable" message and turns off
				// stack trace printing.
				RuntimeException e = new RuntimeException(I18N.getString("com.mellavex.eweb.generalhandlerexceptionresolver.cannotvisitserver", "远程服务器无法访问"), exception);
				result.setResultException(e);
				result.setPrintStackTrace(false);
				result.writeTo(request, response);
			} finally {
				result.releaseInstance();
			}
		} else {
			com.mellavex.util.ExceptionHandler.rethrowRuntimeException(exception);
		}
	}
	
	/**
	 * Catch-all handler. Spring uses the closest matching handler, so the more specific handlers
	 * above take priority.
	 */
	@ExceptionHandler
	public void resolveException(Exception exception,HttpServletRequest request, HttpServletResponse response) throws Exception {
		String reqType = request.getHeader("X-Requested-With");
		boolean isAjax = StrFunc.compareStr("XMLHttpRequest", reqType);
		
		if(isAjax || !StrFunc.parseBoolean(request.getAttribute("es_isview"),false)){
			log.error(exception.getMessage(),exception);
			
			ClientResult result = ClientResult.getInstance(request, response);
			try {
				if(securityFilterConfig.isIncludeStacktrace()){
					result.setResultException(exception);
				}else{
					// Sends the localized message, or a blank when it is null.
					result.setResultError(StrFunc.null2blank(exception.getLocalizedMessage()));
				}
				result.writeTo(request, response);
			}finally{
				result.releaseInstance();
			}
			
		}else{
			com.mellavex.util.ExceptionHandler.rethrowRuntimeException(exception);	
		}	
	}
}
