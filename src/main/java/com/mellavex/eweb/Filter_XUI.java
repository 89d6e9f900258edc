/*
 * Servlet filter for script and stylesheet requests. It sets a content type by extension, then
 * forwards the request to a merging handler, a generated stylesheet, the sys.js page, a trimmed
 * /eui/ path or a pre-compressed copy, or otherwise passes it down the chain. init checks once
 * whether a gzip copy of the utility script exists and keeps the answer in a static flag that
 * every request reads. process_js_css_404 reads the request attributes set here to serve the
 * uncompressed file when a forwarded gzip copy is missing.
 */
package com.mellavex.eweb;

import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.web.ServerDetector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Filter_XUI implements Filter {

    private static final String SANLIB_JS_SYS_JSP = "/eui/sys.jsp";

    private static final String FORWARD_BY_FILTER_JS_CSS = "forward_by_Filter_js_css";
    private static final String FORWARD_BY_404 = "forward_by_404"; //css js 在filter中转发路径, 需在错误处理程序中转发

    /**
     * Set only in init; false turns off forwarding to the .jsgz or .cssgz copy for all requests.
     */
    private static boolean hasGzipResource = false;

    private static final String DEFAULTSTYLE = "coolblue";

    /**
     * Passed to sys.jsp as the sysjs attribute; static, so one value serves all requests.
     */
    private static String EXTENDSYSJS = null; //扩展sys.js内容

    public void destroy() {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) req;
        HttpServletResponse httpResponse = (HttpServletResponse) res;
        
        String requestURI = ServletFunc.getRequestURI_withoutContextPath(httpRequest);
        
        // Set before any forward, so forwarded targets start with this type; later branches may
        // set it again.
        if(requestURI.endsWith(".js")){
        	httpResponse.setContentType("text/javascript; charset=UTF-8");
        }
        else if(requestURI.endsWith(".css")){
        	httpResponse.setContentType("text/css; charset=UTF-8");
        }
        else if(requestURI.endsWith(".xml")){
        	httpResponse.setContentType("text/xml; charset=UTF-8");
        }
        
        if (filter_js_css(httpRequest, httpResponse, requestURI)) { //js css
            return;
        }

        chain.doFilter(httpRequest, httpResponse);
    }
    
    
    /**
     * 处理js、css请求，必要时转发到合并、主题或压缩资源
     * @return 已处理并转发时返回true
     */
    protected boolean filter_js_css(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String requestURI) throws ServletException, IOException {
        // A comma plus j as second-to-last character marks a script list, e.g. /a.js,b.js, which
        // goes to /js.do with the whole URI as the get parameter.
        if (requestURI.indexOf(',') > -1 && requestURI.charAt(requestURI.length() - 2) == 'j') {
            String uri = "/js.do?get=" + requestURI;
            RequestDispatcher dp = httpRequest.getRequestDispatcher(uri);
            if (dp != null) {
                dp.forward(httpRequest, httpResponse);
                return true;
            }
        }
        // The same test catches names ending in .js; only eui/sys.js is handled here, and other
        // scripts fall through.
        if (requestURI.charAt(requestURI.length() - 2) == 'j') {
        	httpResponse.setContentType("text/javascript; charset=UTF-8");
            if (requestURI.endsWith("eui/sys.js")) {
                forward_xui_sys_js(httpResponse, httpRequest);
                return true;
            }
        } else if (requestURI.endsWith("xui.css")) {
            forward_xui_css(httpRequest, httpResponse);
            return true;
        } else if (requestURI.endsWith("ext.css")) {
            forward_ext_css(httpRequest, httpResponse);
            return true;
        }
        // Runs before the /vfs/ check, so a /vfs/ path containing /eui/ later in the path is still
        // forwarded.
        if (forward_xui_other_js_css(httpRequest, httpResponse, requestURI)) {
            return true;
        }
        // Remaining /vfs/ paths skip the merge and gzip steps and go down the chain.
        if (requestURI.startsWith("/vfs/")) {
            return false;
        }
        if (requestURI.endsWith(".merge.js")) {
            String uri = "/js.do?get=" + requestURI;
            RequestDispatcher dp = httpRequest.getRequestDispatcher(uri);
            if (dp != null) {
                dp.forward(httpRequest, httpResponse);
                return true;
            }
        }
        // FORWARD_BY_404 is set only by process_js_css_404, so a returning request is not sent to
        // the gzip copy again. For example, /eui/a.js forwards to /eui/a.jsgz with
        // Content-Encoding gzip, keeping the original URI for that fallback.
        if (hasGzipResource && isGzipResource(requestURI) && httpRequest.getAttribute(FORWARD_BY_404) == null) {
            RequestDispatcher dp = httpRequest.getRequestDispatcher(requestURI + "gz");
            if (dp != null) {
                httpRequest.setAttribute(FORWARD_BY_FILTER_JS_CSS, requestURI);
                httpResponse.setHeader("Content-Encoding", "gzip");
                dp.forward(httpRequest, httpResponse);
                return true;
            }
        }
        return false;
    }

    private boolean isGzipResource(String requestURI) {
        if (!StrFunc.isNull(requestURI)
                && (requestURI.endsWith(".css") || requestURI.endsWith(".js"))) {
            return true;
        }
        return false;
    }

    protected void forward_ext_css(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // A 304 from useClientCache ends the request with no body.
        if (useClientCache(res, req)) {
            return;
        }
        res.setContentType("text/css; charset=UTF-8");
        PrintWriter out = res.getWriter();
        try {
            out.print(getExtStyleContent(req, DEFAULTSTYLE)); //直接使用coolblue
        } finally {
            out.close();
        }
    }

    protected String getExtStyleContent(HttpServletRequest req, String theme) {
        if (StrFunc.isNull(theme)) {
            return "";
        }
        String contextPath = ServletFunc.getContextPath(req);
        StringBuffer style = new StringBuffer(128);
        style.append("@charset \"UTF-8\";\n");
        style.append("@import \"").append(contextPath).append("eui/third/ext/resources/css/ext-all-notheme.css\";\n");
        style.append("@import \"").append(contextPath).append("eui/third/ext/resources/css/xtheme-").append(theme).append(".css\";\n");
        return style.toString();
    }

    protected void forward_xui_css(HttpServletRequest req, HttpServletResponse res) throws IOException {
        if (useClientCache(res, req)) {
            return;
        }
        res.setContentType("text/css; charset=UTF-8");
        PrintWriter out = res.getWriter();
        try {
            out.print(getStyleContent(req, DEFAULTSTYLE)); //直接使用coolblue
        } finally {
            out.close();
        }
    }

    protected String getStyleContent(HttpServletRequest req, String theme) {
        if (StrFunc.isNull(theme)) {
            return "";
        }
        String contextPath = ServletFunc.getContextPath(req);
        StringBuffer style = new StringBuffer(128);
        style.append("@charset \"UTF-8\";\n");
        style.append("@import \"").append(contextPath).append("eui/css/global.css\";\n");
        style.append("@import \"").append(contextPath).append("eui/themes/").append(theme).append("/_components.css\";\n");
        style.append("@import \"").append(contextPath).append("eui/pages/themes/").append(theme).append("/taglibs.css\";\n");
        return style.toString();
    }

    protected boolean forward_xui_other_js_css(HttpServletRequest httpRequest, HttpServletResponse httpResponse, String requestURI) throws ServletException, IOException {
    	//路径中含有 /eui/ 时,从最后一个 /eui/ 开始截取后转发
    	int i = requestURI.lastIndexOf("/eui/");
        // For example, /app/x/eui/util.js forwards to /eui/util.js; a URI starting with /eui/
        // gives index 0 and is not forwarded, nor is one without /eui/.
        if (i > 0) {
            httpRequest.getRequestDispatcher(requestURI.substring(i)).forward(httpRequest, httpResponse);
            return true;
        }
        return false;
    }

    public static final boolean process_js_css_404(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String forwardUri = (String) request.getAttribute(FORWARD_BY_FILTER_JS_CSS);
        // Runs only after the gzip forward set FORWARD_BY_FILTER_JS_CSS; the attribute is removed
        // and FORWARD_BY_404 set, so the filter will not pick the gzip copy on the next forward.
        if (forwardUri != null && forwardUri.length() > 2) {
            request.removeAttribute(FORWARD_BY_FILTER_JS_CSS);
            request.setAttribute(FORWARD_BY_404, Boolean.TRUE);
            // The gzip Content-Encoding set before the failed forward is cleared along with the
            // response, so the plain file is not labelled compressed.
            response.setHeader("Content-Encoding", null);
            ServletFunc.resetResponse(response);
            // If the plain file is missing too, false is returned and nothing is forwarded.
            if (isResourceExists(request, forwardUri)) {
                response.setStatus(HttpServletResponse.SC_OK);
                if (forwardUri.endsWith(".js")) {
                    response.setContentType("text/javascript; charset=UTF-8");
                } else {
                    response.setContentType("text/css; charset=UTF-8");
                }
                request.getRequestDispatcher(forwardUri).forward(request, response);
                return true;
            }
        }
        return false;
    }

    public static final boolean hasJsGzFile() {
        return hasGzipResource;
    }

    protected void forward_xui_sys_js(HttpServletResponse res, HttpServletRequest req) throws ServletException, IOException {
        if (useClientCache(res, req)) {
            return;
        }
        // A null or empty extension becomes an empty string, so sys.jsp always receives the
        // attribute.
        req.setAttribute("sysjs", StrFunc.isNull(EXTENDSYSJS) ? "" : EXTENDSYSJS);
        
        req.getRequestDispatcher(get_sys_js()).forward(req, res);
    }

    public static void setExtendSysJs(String extendsysjs) {
        EXTENDSYSJS = extendsysjs;
    }

    private boolean useClientCache(HttpServletResponse res, HttpServletRequest req) throws IOException {
        long modifiedtime = ServletFunc.getDateHeader(req, "if-modified-since");
        // A header value from nine minutes ago is inside the window and gets 304, while a value of
        // zero or less never does; on a miss Last-Modified is stamped with the current time, so a
        // repeat within ten minutes gets 304.
        if (modifiedtime > 0 && modifiedtime + 10 * 60 * 1000 > System.currentTimeMillis()) { //10分钟内使用客户端缓存
            ServletFunc.resetResponse(res);
            // One server type detected by ServerDetector gets a plain status; all others get
            // sendError.
            if (ServerDetector.isApusic()) {
                res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            } else {
                res.sendError(HttpServletResponse.SC_NOT_MODIFIED);
            }
            return true;
        }
        res.setDateHeader("Last-Modified", System.currentTimeMillis());
        return false;
    }

    /**
     * Returns 0 when the context cannot map the path to a real file path.
     */
    private static long getResourceLastModified(ServletContext sc, String fn) {
        String p = sc.getRealPath(fn);
        if (p == null || p.length() == 0) {
            return 0;
        }
        File f = new File(p);
        if ((!f.exists()) && (!f.isFile())) {
            return 0;
        }
        return f.lastModified();
    }

    private static boolean isResourceExists(HttpServletRequest req, String fn) {
        // getSession() creates a session when the request has none; the stream is opened only to
        // test existence and is closed at once.
        InputStream in = req.getSession().getServletContext().getResourceAsStream(fn);
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
            }
            return true;
        }
        return false;
    }


    public void init(FilterConfig fc) throws ServletException {
        // A missing resource leaves the flag false, and a read failure also sets it false.
        InputStream in = fc.getServletContext().getResourceAsStream(get_util_js_gz());
        if (in != null) {
            try {
                hasGzipResource = StmFunc.isGzipStm(in);
            } catch (IOException ex) {
                hasGzipResource = false;
            } finally {
                try {
                    in.close();
                } catch (IOException ex1) {
                }
            }
        }
    }

    /**
     * Protected, so a subclass can point the gzip probe and the sys.js target elsewhere.
     */
    protected String get_util_js_gz() {
        return "/eui/util.jsgz";
    }

    protected String get_sys_js() {
        return SANLIB_JS_SYS_JSP;
    }
}
