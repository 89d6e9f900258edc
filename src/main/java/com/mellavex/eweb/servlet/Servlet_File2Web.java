/*
 * Base servlet that sends a file for a GET request, with the file chosen by the subclass through
 * getFile. A missing file gives a 404, a directory gives an empty response, and a regular file
 * gets its length and type headers and is streamed out. Helpers cover the content type,
 * If-Modified-Since handling and resolving non-ASCII request paths inside a base directory.
 */
package com.mellavex.eweb.servlet;

import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 输出文件作为web下载的servlet
 */
public abstract class Servlet_File2Web extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        File file = getFile(req, resp);
        if(file==null || !file.exists()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // A directory returns with nothing written, so the response keeps its default status and
        // an empty body.
        if(file.isDirectory()) return;
        sendFile(resp, file);
    }

    protected void sendFile(HttpServletResponse resp, File file) throws FileNotFoundException, IOException {
        resp.setContentLength((int) file.length());
        String contentType = getContentType(file);
        if (contentType != null) {
            resp.setContentType(contentType);
            // Types under application/ get "Content-Disposition: attachment" so the browser
            // downloads them. Types such as text/ or image/ get no such header.
            if (contentType.startsWith("application/")) {
                resp.addHeader("Content-Disposition", "attachment");
            }
        }
        FileInputStream fi = new FileInputStream(file);
        try {
            StmFunc.stmTryCopyFrom(fi, resp.getOutputStream());
        } finally {
            // The file stream is closed in finally even when copying to the response fails.
            fi.close();
        }
    }

    /**
     * 根据文件对象，获取它的contentType
     * @param file 文件对象
     * @return contentType
     */
    protected String getContentType(File file){
        return StrFunc.getContentType(file.getName());
    }

    /**
     * 根据请求的内容，获取服务器资源的文件时间。
     * 如果请求头中设置的if-modified-since的时间在30分钟内，则返回请求的时间，否则返回当前时间
     * @param req 请求
     * @return 文件时间
     */
    protected long getLastModified(HttpServletRequest req){
        // The helper returns -1 when the header is absent, and that case means now.
        long l = ServletFunc.getDateHeader(req, "if-modified-since");
        if(l==-1){
            return System.currentTimeMillis();
        }else{
            long ct = System.currentTimeMillis();
            // The window is 30*60*1000 = 1,800,000 ms. A header 10 minutes old returns the header
            // time, and one 40 minutes old returns the current time.
            if(l+30*60*1000>ct){
                return l;
            }else{
                return ct;
            }
        }
    }

    /**
     * 返回本request对应的文件对象
     * @param request
     * @param resp
     * @return if file not exist,then return null;
     * @throws IOException
     */
    protected abstract File getFile(HttpServletRequest request,HttpServletResponse resp) throws IOException;
    
    /**
     * @param s 要判断的字符串
     * @return 如果这个字符串含有非ASCII字符则返回true，否则返回false
     */
    protected boolean hasISOChar(String s){
        for(int i=0;i<s.length();i++){
            char c = s.charAt(i);
            // Any char above 127 lies outside ASCII, so one such char is enough for true.
            if(c > 127)return true;
        }
        return false;
    }
    
    /**
     * 由请求的路径得到文件对象，兼容西欧字符集和汉字，依次尝试按UTF-8、原样和GBK解析文件名
     * @param webtemp 目录前缀，和requestPath合并成文件绝对路径。如：d:\WebServer\web\temp\
     * @param requestPath 请求的路径。如：你好.jpg
     * @return 找到的文件，都不存在时返回null
     * @throws IOException
     */
    protected File getFile_pathHasISOChar(String webtemp,String requestPath) throws IOException{
    	// The ISO-8859-1 bytes of the path are re-read as UTF-8, which recovers names the
    	// container decoded as Latin-1. The raw path is tried next and GBK last, and the first
    	// candidate that exists inside the base directory wins.
    	File r = new File(webtemp + new String(requestPath.getBytes("ISO-8859-1"),"UTF-8"));
        if(r.exists() && isUnderDir(webtemp, r))return r;
        r = new File(webtemp + requestPath);
        if(r.exists() && isUnderDir(webtemp, r))return r;
        r = new File(webtemp + new String(requestPath.getBytes("ISO-8859-1"),"GBK"));
        if(r.exists() && isUnderDir(webtemp, r))return r;
        return null;
    }

    private static boolean isUnderDir(String webtemp, File file) throws IOException {
        // webtemp is treated as a prefix. "/srv/temp/" + "x" has the parent "/srv/temp", while
        // "/srv/temp" + "x" has the parent "/srv". A null parent, as with an empty prefix, falls
        // back to the current directory.
        File dir = new File(webtemp + "x").getParentFile();
        String base = (dir == null ? new File(".") : dir).getCanonicalPath();
        // The trailing separator stops "/srv/temp" from also matching "/srv/tempother".
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        // Canonical paths resolve "..", so a request such as "../x" that escapes the base fails
        // this check.
        return file.getCanonicalPath().startsWith(base);
    }
}
