/*
 * Servlet filter that rejects suspicious requests. When enabled, it first adds the configured
 * security headers. It then requires any Referer to name this server's host. For paths ending in
 * ".do", it tests every parameter value not exempted for that path against an XSS pattern and a
 * sensitive-word pattern. A failure becomes a JSON-style error body for AJAX requests and a
 * rethrown runtime exception otherwise. Its configuration arrives through refreshContext, which
 * must run before the first request.
 */
package com.mellavex.eweb.webinit;

import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.web.SecurityFilterConfig;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;

import java.io.IOException;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * 负责判断是否是恶意请求
 */
@Configuration
public class FilterSecurityCheck implements Filter,RefreshApplicationContextEvent {
	private static final Logger log = LoggerFactory.getLogger(FilterSecurityCheck.class);
	
	/**
	 * Null until refreshContext runs; doFilter dereferences it without a check.
	 */
	private SecurityFilterConfig securityFilterConfig;
	
	//初始化
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void doFilter(ServletRequest request,ServletResponse response, FilterChain chain) throws IOException, ServletException{
		HttpServletRequest req = (HttpServletRequest)request;
		HttpServletResponse res = (HttpServletResponse)response; 
		//该开关,可以控制安全检查的部分关闭       
		if(!securityFilterConfig.isEnable()){
			// When disabled, the request passes through without any headers or checks.
			chain.doFilter(request,response); 
			return;
		}
		
		//如果不为空，那么要设置这个头以防止 ClickJacking
		String XFrameOption = securityFilterConfig.getProp("X-Frame-Options");
		if (!StrFunc.isNull(XFrameOption)) {
			// setHeader replaces any existing value; the other three headers use addHeader, which
			// appends.
			res.setHeader("X-Frame-Options", XFrameOption);
		}
		
		//"X-XSS-Protection"的值如果为0，则禁止XSS过滤
		String  XXSSProtection = securityFilterConfig.getProp("X-XSS-Protection");
		if (!StrFunc.isNull(XXSSProtection)) {
			res.addHeader("X-XSS-Protection", XXSSProtection);
		}
		
		//"X-Content-Type-Options"的值如果为nosniff，则设置MIME类型为Content-Type定义的值。
		String  XContentTypeOptions = securityFilterConfig.getProp("X-Content-Type-Options");
		if (!StrFunc.isNull(XContentTypeOptions)) {
			res.addHeader("X-Content-Type-Options", XContentTypeOptions);
		}
		
		/*
		 * The HSTS Header field informs the Browser that all traffic from the user agent to this domain should be sent over HTTPS.
		 */
		String  StrictTransportSecurity = securityFilterConfig.getProp("Strict-Transport-Security");
		if (!StrFunc.isNull(StrictTransportSecurity)) {
			res.addHeader("Strict-Transport-Security", StrictTransportSecurity);
		}
		
		try {
			// Requests with no Referer skip the host check.
			String refer = req.getHeader("Referer");
			//referer可能为空
			if (!StrFunc.isNull(refer)) {
				String scheme = req.getScheme();// 请求协议 http 或 https
				String serverName = req.getServerName();// 请求服务器主机名:域名或IP
				if (!StrFunc.isNull(scheme) && !StrFunc.isNull(serverName)) {
					String url = "://" + serverName;
					// referer的主机名不是当前服务器名,视为非法请求
					if (!refer.matches("(?i)[^:/?#]+" + Pattern.quote(url) + "([:/?#].*)?")) {
						log.error(I18N.getString(
								"com.mellavex.eweb.webinit.filtersecuritycheck.referernotstarts",
								"Referer和请求地址不一致。referer:{0}, scheme:{1}, servername:{2}, url:{3}",
								new Object[] { refer, scheme, serverName, req.getRequestURL().toString() }));
						// Thrown inside the try, so it reaches the AJAX or rethrow handling below.
						ExceptionHandler.throwRuntimeException(
								"com.mellavex.eweb.webinit.filtersecuritycheck.refernourl", "Referer和请求地址不一致");
					}
				}
			}	
			
			// Normalised path without the context path, tested against ".do" and used to look up
			// exempt parameters.
			String url = getRequestURI_withoutContextPath(req);
			// 只对do结尾的的请求做安全过滤，其它后缀请求放过，例如 ‘/vfs/files/,resource/xx 等，防止被过滤掉
			if (!url.endsWith(".do")) {
				// Non-".do" paths still received the headers and the Referer check.
				chain.doFilter(request, response);
				return;
			}
			
			// Comma-separated names of parameters exempt from checking for this path.
			String params = securityFilterConfig.getSecurityfilterParams(url);
			Enumeration<String> parameterNames = req.getParameterNames();
			while (parameterNames.hasMoreElements()) {
				String param = parameterNames.nextElement();
				String[] values = req.getParameterValues(param);
				//检查是否需要跳过
				boolean skip = false;
				if(!StrFunc.isNull(params)){
					String[] split = params.split(",");
					int len = split.length;
					for (int x = 0; x < len; x++) {
						// A name that compareStr treats as equal to the parameter marks it as
						// skipped.
						if(!StrFunc.compareStr(split[x], param)){ 
							continue;
						}
						skip = true;
						break;
					}
				}
				//检查请求参数是否可用
				if(!skip){
					for (String value : values) {
						// The first bad value throws, so later parameters are not checked.
						this.checkSecurityParam(param,value);
					}
				}
			}
			
		} catch (Exception e) {
			// Only requests carrying "X-Requested-With: XMLHttpRequest" get an error body.
			if (isAjaxRequest(req)) {
				ClientResult result = ClientResult.getInstance(req, res);
				try {
					// With the config flag set, the stack trace goes into the output; otherwise
					// only the localized message, or blank if it is null.
					if(securityFilterConfig.isIncludeStacktrace()){
						result.setResultException(e);// 最后输出的内容中,会包含错误堆栈
					}
					else{
						result.setResultError(StrFunc.null2blank(e.getLocalizedMessage()));
					}
					result.writeTo(req, res);
					// The chain is not continued after the error body is written. If writing
					// fails, the error is logged and the request falls through to chain.doFilter.
					return;
				} catch (Exception ex) {
					//出现异常只能记日志
					log.error(I18N.getString("com.mellavex.eweb.webinit.filtersecuritycheck.dealajaxerror", "处理ajax请求时出现异常"), ex);
				}
			} else {//再抛，后面的filter就无法继续执行了
				// Rethrowing ends the request here, so later filters never run.
				ExceptionHandler.rethrowRuntimeException(e);
			}
		}
		chain.doFilter(request, response);
	}
	
	

	
	/**
	 * 检查某一个请求参数和请求参数是否合法
	 */
	private void checkSecurityParam( String param, String value) {
		//请求参数页面
		if(SecurityFilterConfig.SCRIPT_XSS.matcher(value).matches()){  
			// matches() tests the whole value, not a substring.
			ExceptionHandler.throwRuntimeException(
					"com.mellavex.eweb.webinit.filtersecuritycheck.requestparamisillegal",
					"请求参数[{0}]中的参数值含有非法标签格式。", new Object[] { param }); 
		}
		
		//检查敏感词校验
		Pattern sensitiveWordsPattern = securityFilterConfig.getSensitiveWordsPattern();
		// Like the XSS check, this needs the pattern to match the whole value.
		if (sensitiveWordsPattern.matcher(value).matches()) {
			ExceptionHandler.throwRuntimeException(
					"com.mellavex.eweb.webinit.filtersecuritycheck.requestparamhavesensitivewords",
					"请求参数[{0}]中的参数值含有敏感词，请输入不含敏感词的参数。", new Object[] { param });
		}
	}
	
	
	/**
	 * Example: URI "/app//a///b.do" with context "/app" becomes "/app/a/b.do" and then "/a/b.do".
	 * SecurityFunc.filterUrl runs before collapsing slashes.
	 */
	private String getRequestURI_withoutContextPath(HttpServletRequest httpRequest) {
		//清除uri中的//，避免多个/会被当成不同的路径判断与实际路径不同
		String r = httpRequest.getRequestURI();
		//xss攻击检查
		r=SecurityFunc.filterUrl(r);
		
		if (r != null && r.indexOf("//") > -1) {
			r = r.replaceAll("//+", "/");
		}
		String cp = httpRequest.getContextPath();
		// A context path of "" or "/" is left in place, since length > 1 excludes both.
		if (cp != null && cp.length() > 1) {
			return r.substring(cp.length());
		}
		return r;
	}
	
	
	
	//是否是ajax请求
	private boolean isAjaxRequest(HttpServletRequest req) {
		// Compared case-insensitively; an absent header gives false.
		return "XMLHttpRequest".equalsIgnoreCase(req.getHeader("X-Requested-With"));
	}
	
	//结束时执行的方法
	public void destroy() {
	}

	@Override
	public void refreshContext(ApplicationContext context) {
		// 配置刷新时重新获取安全过滤配置
		this.securityFilterConfig = context.getBean(SecurityFilterConfig.class);
		
	}
}
