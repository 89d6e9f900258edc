/*
 * Restarts the Spring container on a new thread by publishing a stop event, closing the injected
 * context and refreshing it. The restart flag in RunTimeConfig stays set for the whole cycle.
 */
package com.mellavex.eweb.web;

import com.mellavex.util.i18n.I18N;
import com.mellavex.util.i18n.LocaleContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.AbstractRefreshableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 重启入口。
 */ 
@Component
public class EServerRestartService {
	
	@Autowired
	private AbstractApplicationContext context;
	
	/**
	 * 在新线程中重启当前服务
	 *
	 * @return  重启线程启动后返回true
	 */
	public synchronized boolean restart(){
		// Only refreshable contexts can be refreshed again after close, so other kinds return
		// false at once.
		if (!(context instanceof AbstractRefreshableApplicationContext)) {
			return false; //容器不能再次刷新（如GenericApplicationContext）时不重启
		}
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				//设置locale为默认locale
				LocaleContext.getLocaleContext().setLocale(I18N.getDefaultLocale());
				doRestart();				
			}
		});
		
		// The thread is non-daemon, so the JVM keeps running while the context is closed.
		thread.setDaemon(false);
		thread.start();
		
		return true;
	}
	
	/**
	 * Holds the same lock as restart(), so further restart calls block until this cycle ends.
	 */
	private synchronized void doRestart(){
		
		RunTimeConfig.setIsRestarting(true);
		try {
			//发布容器停止事件后关闭容器
			context.publishEvent(new ContextStoppedEvent(context));
			context.close();
			
			context.refresh();
		} finally {
			// The flag is cleared in finally, even when close or refresh throws.
			RunTimeConfig.setIsRestarting(false);
		}
	}
	
	/**
	 * 判断当前容器是否正在运行
	 * 
	 * @return 当前服务正在运行，返回true
	 */
	public boolean isRunning(){
		
		if(context != null){
			return context.isRunning();
		}else{
			return false;
		}
	}
	 
}
