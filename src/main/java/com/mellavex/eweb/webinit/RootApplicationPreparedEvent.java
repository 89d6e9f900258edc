/*
 * Runs once, on the first ContextRefreshedEvent, in a web application. It collects every
 * FilterRegistrationBean in the refreshed context and checks that each filter from the
 * application's own package prefix also implements RefreshApplicationContextEvent; any that does
 * not is reported through ExceptionHandler with its class name. After the check it calls refresh
 * on the context held by EsenWebMvcConfigurer.
 */
package com.mellavex.eweb.webinit;

import com.mellavex.util.ExceptionHandler;

import java.util.Map;

import javax.servlet.Filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Title: RootApplicationPreparedEvent.java
 * </p>
 * 
 * <p>
 * Description: 在 ContextRefreshedEvent 首次触发时，检查过滤器并刷新 ApplicationContext
 * </p>
 * 
 */
@Component
@ConditionalOnWebApplication
public class RootApplicationPreparedEvent implements ApplicationListener<ContextRefreshedEvent> {
	
	private static final Logger log = LoggerFactory.getLogger(RootApplicationPreparedEvent.class);

    /**
     * Per-instance guard; it is set before any work, so if the refresh below publishes another
     * ContextRefreshedEvent to this listener, that call returns at once instead of repeating the
     * check and refresh.
     */
    private  boolean isContextRefreshed = false;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (isContextRefreshed) {
            return;
        }

        isContextRefreshed = true;

        log.info("init RootApplicationPreparedEvent");

        {
            ApplicationContext context = event.getApplicationContext();

            Map<String, FilterRegistrationBean> filterRegistrationBeanMap = context.getBeansOfType(
                    FilterRegistrationBean.class);

            // A context with no filter registrations gives an empty map, so the loop is skipped
            // and only the refresh runs.
            if (filterRegistrationBeanMap != null) {
                for (FilterRegistrationBean filterRegistrationBean : filterRegistrationBeanMap.values()) {
                    Filter filter = filterRegistrationBean.getFilter();
                    String classname = filter.getClass().getName();
                    // Filters from other packages are never checked, so a library filter passes
                    // whether or not it implements the interface; for the application's own
                    // filters the first offender in map order is the one reported.
                    if (classname.startsWith("com.mellavex") && !(filter instanceof RefreshApplicationContextEvent)) {
                        ExceptionHandler.throwRuntimeException(
                                "com.mellavex.eweb.webinit.rootapplicationreadyeventlistener.notimpsrefresh",
                                "filter:{0},没有实现RefreshApplicationContext接口", new Object[] { classname });
                    }
                }
            }
        }

        // 刷新 ApplicationContext
        EsenWebMvcConfigurer.getApplicaContext().refresh();
    }
}
