/*
 * Wraps another RefreshApplicationContextEvent and passes each refreshContext call straight on to
 * it, so the wrapped object gets the refreshed ApplicationContext without being registered itself.
 */
package com.mellavex.eweb.webinit;

import org.springframework.context.ApplicationContext;

/**
 * <p>Title: RefreshedContextProxy.java</p>
 *
 * <p>Description: 包装 RefreshApplicationContextEvent，当ApplicationContext刷新的时候，转发给被包装的对象</p>
 */
public class RefreshedContextProxy implements RefreshApplicationContextEvent{

    /**
     * Set once in the constructor; it must not be null, or every forwarded refreshContext call
     * fails.
     */
    private RefreshApplicationContextEvent target;

    public RefreshedContextProxy(RefreshApplicationContextEvent target){
        this.target=target;
    }

    @Override
    public void refreshContext(ApplicationContext context) {
        this.target.refreshContext(context);
    }

}
