/*
 * Callback through which each filter or servlet receives the refreshed application context.
 */
package com.mellavex.eweb.webinit;

import org.springframework.context.ApplicationContext;

/**
 * 在配置刷新时通过RefreshedContextProxy代理通知所有filter/servlet等
 */
public interface RefreshApplicationContextEvent {

	void refreshContext(ApplicationContext context);
}
