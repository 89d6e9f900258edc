package com.mellavex.eweb.webinit;

import com.mellavex.eweb.EsenHandlerInterceptor;
import com.mellavex.eweb.XUIServlet;
import com.mellavex.eweb.format.StringCalendarConverter;
import com.mellavex.eweb.format.StringDateConverter;
import com.mellavex.eweb.web.GeneralHandlerMethodArgumentResolver;
import com.mellavex.eweb.web.GzipResourceResolver;
import com.mellavex.eweb.web.RefreshContextConfiguration;
import com.mellavex.eweb.web.RunTimeConfig;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.MultipartConfigElement;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.format.FormatterRegistry;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ConfigurableWebEnvironment;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * 配置类，目前功能：<br>
 * 1、注入{@link GeneralHandlerMethodArgumentResolver}通用参数解析<br>
 * 2、将资源文件的访问路径映射到classpath:/META-INF/resources/
 */
@Configuration
@ConditionalOnWebApplication
@Order(Ordered.HIGHEST_PRECEDENCE)
public class EsenWebMvcConfigurer extends WebMvcConfigurerAdapter {
	
	/**
	 * Null when no HandlerInterceptor beans exist; addInterceptors checks for this before sorting.
	 */
	@Autowired(required = false)
	private List<HandlerInterceptor> handlerInterceptors;
	
	/**
	 * Replaced in esenServletServletRegistration. The refresh lambda reads this field at call time
	 * rather than capturing the first instance.
	 */
	private XUIServlet xuiServlet = new XUIServlet();
	
	@Autowired
	private HttpMethodFilter methodFilter;
	

	/**
	 * 全局应用刷新时，通知刷新XUIServlet的proxy
	 */
	@Bean
	public RefreshApplicationContextEvent xuiServletRefresh(){
		// 转发给刷新时字段中的XUIServlet，即esenServletServletRegistration注册的那个
		return new RefreshedContextProxy(context -> xuiServlet.refreshContext(context));
	}
	
	/**
	 * 通知所有servlet重启服务
	 */
	@Bean
	public ServletRegistrationBean restartRegistration(DispatcherServlet dispatcherServlet){
		// The servlet is given the DispatcherServlet it works with.
		RestartServlet restartServlet = new RestartServlet(dispatcherServlet);
		ServletRegistrationBean regist = new ServletRegistrationBean(restartServlet, new String[]{});
		regist.addUrlMappings(new String[] { "/erestart/*" });
		regist.setName("restartServlet");
		return regist;
	}
	
	/**
	 * Conditional on this configuration class being a bean, which holds whenever the class is
	 * loaded as a configuration.
	 */
	@Bean
	@ConditionalOnBean(EsenWebMvcConfigurer.class)
	public ServletRegistrationBean esenServletServletRegistration(ConfigurableWebApplicationContext parent, DispatcherServlet dispatcherServlet){
		// 直接初始化XUIServlet方式
		xuiServlet = new XUIServlet();
		
		// ctx is static, so the child context is built only on the first call; later calls reuse
		// it with whatever parent it was given then.
		if (ctx == null) {
			ctx = new AnnotationConfigWebApplicationContext();
			ctx.setParent(parent);
			ctx.register(RefreshContextConfiguration.class);
			// The child context uses the DispatcherServlet's config location and copies the
			// environment, servlet context, servlet config and namespace from the parent.
			ctx.setConfigLocation(dispatcherServlet.getContextConfigLocation());
			ctx.setEnvironment(parent.getEnvironment());
			ctx.setServletContext(parent.getServletContext());
			ctx.setServletConfig(parent.getServletConfig());
			ctx.setNamespace(parent.getNamespace());
			ConfigurableEnvironment env = ctx.getEnvironment();
			// Servlet-context and servlet-config property sources are added only when the
			// environment is a web environment.
			if (env instanceof ConfigurableWebEnvironment) {
				((ConfigurableWebEnvironment) env).initPropertySources(ctx.getServletContext(), ctx.getServletConfig());
			}
		}
		// The new XUIServlet always gets the shared static context, whether it was just built or
		// reused.
		xuiServlet.setApplicationContext(ctx);
		ServletRegistrationBean regist = new ServletRegistrationBean(xuiServlet,
				new String[] { "*.js", "*.css", "*.xml", "*.jpg", "*.ico", "*.png", "*.gif", "*.cur", "*.html", "*.do", "/vfs/*","/resource/*", "/*" });
		// Turns on multipart request parsing for this servlet.
		regist.setMultipartConfig(new MultipartConfigElement(""));
		regist.setName("platformServlet");
		return regist;
	}
	
	@Bean
	public FilterRegistrationBean authFilterRegistrationBean(){
		// Uses the autowired HttpMethodFilter on every path and puts it first in the filter order.
		FilterRegistrationBean regist = new FilterRegistrationBean();
		regist.setFilter(methodFilter);
		regist.addUrlPatterns(new String[]{"/*"});
		regist.setName("HttpMethodFilter");
		regist.setOrder(Ordered.HIGHEST_PRECEDENCE);
		return regist;
	}
	
	@Override
	public void addViewControllers(final ViewControllerRegistry registry) {
		// A request for the bare context root is forwarded to /index.html.
		registry.addViewController("/").setViewName("forward:/index.html");
		registry.setOrder(Ordered.HIGHEST_PRECEDENCE);

		super.addViewControllers(registry);
	}


	@Override
	public void addFormatters(FormatterRegistry registry) {
		// Lets request parameters bind from String to Date and Calendar.
		registry.addConverter(new StringDateConverter());
		registry.addConverter(new StringCalendarConverter());
	}

	@Override
	public void addResourceHandlers(final ResourceHandlerRegistry registry) {
		// Every path may be served from classpath:/META-INF/resources/.
		ResourceHandlerRegistration reg = registry.addResourceHandler("/**")
		.addResourceLocations(
				new String[] {"classpath:/META-INF/resources/" });
		// 不是运行环境增加zip动态解析
		if (!RunTimeConfig.isRuntime()) {
			// resourceChain(false) turns off resolution caching, and the gzip resolver is added
			// only when not in the runtime environment.
			reg.resourceChain(false).addResolver(new GzipResourceResolver());
		}
		super.addResourceHandlers(registry);
	}
	
	@Override
	public void addInterceptors(final InterceptorRegistry registry) {
		// CollectionUtils.isEmpty treats both null and empty as empty, so nothing is registered in
		// either case.
		if (CollectionUtils.isEmpty(handlerInterceptors)) {
			return;
		}
		// 根据注解标注的order属性进行排序
		sortHandlerInterceptors();
		// Sorting must come first, because interceptors run in the order they are registered.
		registerHandlerInterceptors(registry);
	}


	private void registerHandlerInterceptors(InterceptorRegistry registry) {
		EsenHandlerInterceptor annotation;
		InterceptorRegistration interceptorRegistration;
		String[] includePatterns;
		String[] excludePatterns;
		for (HandlerInterceptor handlerInterceptor : handlerInterceptors) {
			annotation = AnnotationUtils.findAnnotation(handlerInterceptor.getClass(), EsenHandlerInterceptor.class);
			// An interceptor is registered even without the annotation; with no path patterns it
			// applies to every path.
			interceptorRegistration = registry.addInterceptor(handlerInterceptor);
			if (annotation == null){
				continue;
			}
			includePatterns = getIncludePatterns(annotation);
			// An empty include list leaves the registration unrestricted, that is, all paths.
			if (includePatterns.length != 0) {
				interceptorRegistration.addPathPatterns(includePatterns);
			}
			excludePatterns = getExcludePatterns(annotation);
			if (excludePatterns.length != 0) {
				interceptorRegistration.excludePathPatterns(excludePatterns);
			}
		}
	}


	private void sortHandlerInterceptors() {
		Collections.sort(handlerInterceptors, new Comparator<HandlerInterceptor>() {
			@Override
			public int compare(HandlerInterceptor o1, HandlerInterceptor o2) {
				// Ascending order. An interceptor without the annotation counts as 0, so orders
				// -1, 0 and 5 run in that sequence. Collections.sort is stable, so ties keep the
				// autowired order.
				return getOrder(o1) - getOrder(o2);
			}
		});
	}

	private int getOrder(Object o) {
		EsenHandlerInterceptor annotation = AnnotationUtils.findAnnotation(o.getClass(), EsenHandlerInterceptor.class);
		if (annotation == null) {
			return 0;
		}
		return annotation.order();
	}
	
	/**
	 * Merges value() and includePatterns(), with value() entries first.
	 */
	private String[] getIncludePatterns(EsenHandlerInterceptor annotation) {
		List<String> list = new ArrayList<String>();
		list.addAll(Arrays.asList(annotation.value()));
		list.addAll(Arrays.asList(annotation.includePatterns()));
		return list.toArray(new String[0]);
	}
	
	private String[] getExcludePatterns(EsenHandlerInterceptor annotation) {
		List<String> list = new ArrayList<String>();
		list.addAll(Arrays.asList(annotation.excludePatterns()));
		return list.toArray(new String[0]);
	}
	

	@Override
	public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
		super.addArgumentResolvers(argumentResolvers);
		// Appended after anything super adds; Spring places custom resolvers after its built-in
		// ones.
		argumentResolvers.add(new GeneralHandlerMethodArgumentResolver());
	}


	@Override
	public void addReturnValueHandlers(List<HandlerMethodReturnValueHandler> returnValueHandlers) {
		super.addReturnValueHandlers(returnValueHandlers);
	}
	
	@Override
	public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
		// Adding any converter here makes Spring skip its default converter list, so these two
		// converters are the only ones used.
		super.configureMessageConverters(converters);
		StringHttpMessageConverter convert = new StringHttpMessageConverter(Charset.forName("UTF-8"));
		List<String> types =  new ArrayList<String>();
		types.add("text/plain;charset=UTF-8");
		types.add("text/html;charset=UTF-8");
		types.add("application/json;charset=UTF-8");
		types.add("application/x-www-form-urlencoded;charset=UTF-8");
		types.add("text/xml;charset=UTF-8");
		types.add("application/xhtml+xml;charset=UTF-8");
		types.add("text/css;charset=UTF-8");
		types.add("application/javascript;charset=UTF-8");
		// The String converter is added first, so String return values are written as UTF-8 for
		// each listed media type.
		convert.setSupportedMediaTypes(MediaType.parseMediaTypes(types));
		converters.add(convert);
		// jackson 日期格式固定为 yyyy-MM-dd HH:mm:ss
		ObjectMapper objectMapper = new ObjectMapper();
		// Jackson writes and reads dates in this pattern; SimpleDateFormat uses the JVM default
		// time zone.
		objectMapper.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
		MappingJackson2HttpMessageConverter con = new MappingJackson2HttpMessageConverter(objectMapper);
		List<String> list = new ArrayList<String>();
		list.add("application/json;charset=UTF-8");
		list.add("application/x-www-form-urlencoded;charset=UTF-8");
		// The JSON converter also claims form-urlencoded bodies as well as application/json.
		con.setSupportedMediaTypes(MediaType.parseMediaTypes(list));
		converters.add(con);
	}
	
	@Bean
	public RequestContextListener createRequestListener() {
		// Exposes the current request to its thread through RequestContextHolder, including code
		// outside the DispatcherServlet.
		return new RequestContextListener();
	}
	
	private static AnnotationConfigWebApplicationContext ctx;
	
	// 提供获取配置的applicationcontext
	public static AbstractApplicationContext getApplicaContext() {
		// Returns null until esenServletServletRegistration has run.
		return ctx;
	}
	
	@Bean
	public RestTemplate customRestTemplate(){
		HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
		// Each timeout is 3000 ms: waiting for a pooled connection, connecting, and reading.
		httpRequestFactory.setConnectionRequestTimeout(3000);
		httpRequestFactory.setConnectTimeout(3000);
		httpRequestFactory.setReadTimeout(3000);
		return new RestTemplate(httpRequestFactory);
	}
}
