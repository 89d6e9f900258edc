/*
 * After Spring injects the context, afterPropertiesSet walks every RequestMappingHandlerAdapter in
 * it and rewrites its return value handler list. Each RequestResponseBodyMethodProcessor is
 * replaced in place by a ResponseBodyWrapHandler around it, so handler order is kept and the
 * wrapper runs where the processor used to.
 */
package com.mellavex.eweb.result;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;

/**
 * 将所在上下文中RequestMappingHandlerAdapter的RequestResponseBodyMethodProcessor替换为包装它的ResponseBodyWrapHandler，
 * 使@ResponseBody的返回值都包装为{"status":200,"data":…}
 */
public class ResponseBodyWrapFactoryBean implements InitializingBean, ApplicationContextAware {
	private ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		this.context = context;
	}

	@Override
	public void afterPropertiesSet() {
		// getBeansOfType looks only in this context's own bean factory, not in ancestor contexts.
		for (RequestMappingHandlerAdapter adapter : context.getBeansOfType(RequestMappingHandlerAdapter.class).values()) {
			List<HandlerMethodReturnValueHandler> src = adapter.getReturnValueHandlers();
			// An adapter whose handlers are not yet set returns null and is left untouched.
			if (src == null)
				continue;
			// Edits go to a copy, and the whole list is set back on the adapter afterwards.
			List<HandlerMethodReturnValueHandler> handlers = new ArrayList<HandlerMethodReturnValueHandler>(src);
			for (int i = 0; i < handlers.size(); i++) {
				// instanceof also matches subclasses, so those are wrapped too.
				if (handlers.get(i) instanceof RequestResponseBodyMethodProcessor) {
					handlers.set(i, new ResponseBodyWrapHandler(handlers.get(i)));
				}
			}
			adapter.setReturnValueHandlers(handlers);
		}
	}
}
