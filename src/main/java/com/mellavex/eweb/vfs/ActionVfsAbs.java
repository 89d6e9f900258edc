/*
 * Abstract servlet that streams one VFS file per GET. Subclasses supply the Vfs2 and, per request,
 * the VfsOperator used in the lookup, and may override errorPage to render errors. doGet strips
 * the context path, keeps the part from /vfs/ onward, looks the file up, sets type, length and
 * modification headers, then copies the bytes.
 */
package com.mellavex.eweb.vfs;

import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.vfs2.Vfs2;
import com.mellavex.vfs2.VfsFile2;
import com.mellavex.vfs2.VfsOperator;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * 输出vfs文件的Servlet：请求路径中/vfs之后的部分是vfs文件的路径，
 * 如/vfs/root/portals/a.css输出vfs文件/root/portals/a.css。
 * 不需要init，可以直接调用service。
 */
public abstract class ActionVfsAbs extends HttpServlet {
	private static final long serialVersionUID = 2812906213657436017L;

	public abstract Vfs2 getVfs();

	public abstract VfsOperator getVfsOperator(HttpServletRequest request);

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = ServletFunc.getRequestURI_withoutContextPath(request);
		int i = path.indexOf("/vfs/");
		if (i != -1) {
			path = path.substring(i + 4);
		}
		VfsFile2 file = getVfs().getVfsFile(path, getVfsOperator(request));
		// Missing paths and directories both give 404; the file handed to errorPage may be null.
		if (file == null || !file.isFile()) {
			errorPage(HttpServletResponse.SC_NOT_FOUND, response, request, file, null);
			return;
		}
		response.setContentType(StrFunc.getContentType(file.getName(), "UTF-8"));
		response.setHeader("Content-Length", Long.toString(file.length()));
		response.setDateHeader("Last-Modified", file.lastModified());
		InputStream in = file.getInputStream();
		try {
			IOUtils.copy(in, response.getOutputStream());
		} finally {
			// Only the VFS stream is closed; the container owns the response stream.
			in.close();
		}
	}

	/**
	 * 输出错误，默认发送错误码
	 * @param vf 请求的vfs文件，可能为null
	 * @param ex 出现的异常，可能为null
	 */
	protected void errorPage(int errorcode, HttpServletResponse response, HttpServletRequest request, VfsFile2 vf, Exception ex) throws IOException,
			ServletException {
		response.sendError(errorcode);
	}
}
