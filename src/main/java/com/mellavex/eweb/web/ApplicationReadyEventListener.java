/*
 * Runs on every context refresh. It passes the web application context first to the registered
 * filters of the com.mellavex packages and then to the other RefreshApplicationContextEvent beans,
 * and records when it finished. Each com.mellavex filter must implement
 * RefreshApplicationContextEvent and sit in a webinit package, or an exception is thrown.
 * Listeners that are themselves filters are skipped in the second pass and get the context only
 * through the first.
 */
package com.mellavex.eweb.web;

import com.mellavex.eweb.webinit.RefreshApplicationContextEvent;
import com.mellavex.util.ExceptionHandler;

import javax.servlet.Filter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * 监听{@link ContextRefreshedEvent}事件，
 * 上下文刷新后通知filter和其它{@link RefreshApplicationContextEvent}实现重新获取上下文
 */
@Component
@ConditionalOnWebApplication
public class ApplicationReadyEventListener implements ApplicationListener<ContextRefreshedEvent> {
	
	//必须是WebApplicationContext
	@Autowired
	private WebApplicationContext context;

	/**
	 * Optional: the arrays stay null when no beans exist, and the matching loop is then skipped.
	 */
	@Autowired(required=false)
	private RefreshApplicationContextEvent[] refreshListeners;
	@Autowired(required=false)
	private FilterRegistrationBean[] filters;
	
	/**
	 * Zero until the first refresh completes, then updated after each refresh. It is static so
	 * callers can read it without the bean.
	 */
	private static long applicationInitialized=0L;

	/**
	 * 触发顺序：
	 * 	1.先通知com.esen包下的filter
	 *  2.再通知其它不是filter的RefreshApplicationContextEvent
	 */
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		if (filters != null) {
			for (FilterRegistrationBean filterBean : filters) {
				Filter filter = filterBean.getFilter();
				String classname = filter.getClass().getName();

				// Filters from other packages are neither checked nor notified.
				if (classname.startsWith("com.mellavex")) {
					if (!(filter instanceof RefreshApplicationContextEvent)) {
						ExceptionHandler.throwRuntimeException("com.mellavex.eweb.webinit.rootapplicationreadyeventlistener.notimpsrefresh", "filter:{0},没有实现RefreshApplicationContext接口", new Object[] { classname });
					}
					// In this regex "." matches any character:
					// "com.mellavex.eweb.webinit.AuthFilter" passes, while
					// "com.mellavex.eweb.web.AuthFilter" fails.
					if (!classname.matches("com.mellavex.*.webinit.*")) {
						ExceptionHandler.throwRuntimeException("com.mellavex.eweb.webinit.rootapplicationreadyeventlistener.notinwebint", "自定义filter:{0},没有放在对应的目录{1}下", new Object[] { classname, "com.mellavex.**.webinit" });
					}
					((RefreshApplicationContextEvent)filter).refreshContext(context);
				}
			}
		}
		if(refreshListeners!=null) {
			for (RefreshApplicationContextEvent listener : refreshListeners) {
				if(listener instanceof Filter) {
					continue;
				}
				
				listener.refreshContext(context);
			}
		}
		// Set only after every notification has succeeded; an exception above leaves the previous
		// time in place.
		applicationInitialized = System.currentTimeMillis();
	}
	
	/**
	 * 返回上下文最近一次刷新完成的时间，未完成时为0
	 */
	public static long getApplicationInitializedTime() {
		return applicationInitialized;
	}
}
