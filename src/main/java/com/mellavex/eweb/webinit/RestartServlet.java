/*
 * Servlet front for a DispatcherServlet: init records the runtime flag and initializes the wrapped
 * dispatcher, and each request is cast to HTTP, labelled if it asks for a JavaScript resource,
 * then handed to the dispatcher. init must run before service, since both the gzip flag and the
 * dispatcher's own setup come from it. The flag is static, so all instances share it and the last
 * init decides its value.
 */
package com.mellavex.eweb.webinit;

import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.eweb.web.RunTimeConfig;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.DispatcherServlet;

/**
 * 将请求转发给 DispatcherServlet，对 js 资源设置内容类型，
 * 运行时模式下对非 vfs 的 js 资源声明 gzip 编码
 */
public class RestartServlet implements Servlet {

    //是否需要压缩功能
    private static boolean hasGzipResource = false;
    private DispatcherServlet dispatcherServlet;

    public RestartServlet(DispatcherServlet dispatcherServlet){
        this.dispatcherServlet=dispatcherServlet;
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Read once per init, not per request, so a later change of the runtime mode is not seen
        // until init runs again.
        hasGzipResource = RunTimeConfig.isRuntime();
        dispatcherServlet.init(config);
    }

    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String requestURI = ServletFunc.getRequestURI_withoutContextPath(req);
        // The check uses the URI without the context path, so "/ctx/app/main.js" becomes
        // "/app/main.js" and counts as a script.
        boolean isjs = requestURI.endsWith(".js");
        if(isjs){
            res.setContentType("text/javascript; charset=UTF-8");
            // In runtime mode "/app/main.js" gets the gzip header, but "/vfs/menu/a.js" only gets
            // the content type. No compression happens here; the header only labels whatever body
            // the dispatcher writes.
            if(hasGzipResource && requestURI.indexOf("/vfs/")<0){
                res.setHeader("Content-Encoding","gzip");
            }
        }
        dispatcherServlet.service(req, res);
    }

    @Override
    public ServletConfig getServletConfig() {
        return null;
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        // A non-HTTP request or response makes these casts throw ClassCastException before any
        // header is set.
        HttpServletRequest request=(HttpServletRequest)req;
        HttpServletResponse response=(HttpServletResponse)res;
        service(request, response);
    }

    @Override
    public String getServletInfo() {
        return null;
    }

    @Override
    public void destroy() {

    }

}
