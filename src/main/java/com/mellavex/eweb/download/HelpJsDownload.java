/*
 * Sends request-supplied content back as a file download. The content parameter is optionally
 * URL-decoded, then either Base64-decoded and written as raw bytes or printed as text. The content
 * type defaults to application/x-download, and the file name comes from fn, blank when absent.
 */
package com.mellavex.eweb.download;

import com.mellavex.codec.Base64;
import com.mellavex.eweb.action.Action;
import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.security.SecurityFunc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/helpjsdownload")
public final class HelpJsDownload extends Action {

	public String execute(HttpServletRequest req, HttpServletResponse res) throws IOException {
		String content = req.getParameter("content");
		String fn = StrFunc.null2blank(req.getParameter("fn"));
		String contenttype = StrFunc.null2default(SecurityFunc.checkXSSParam(req.getParameter("contenttype")),
				"application/x-download");
		boolean base64decode = StrFunc.parseBoolean(req.getParameter("base64decode"), false);
		boolean encodecontent = StrFunc.parseBoolean(req.getParameter("encodecontent"), false);
		// URL decoding runs first, so when both flags are set the content is URL-decoded and then
		// Base64-decoded.
		if (encodecontent) {
			content = URLDecoder.decode(content, "UTF-8");
		}
		if (base64decode) {// base64 解码下载
			ServletFunc.setDownloadHeader(res, contenttype, null/* encoding */, null, fn);
			OutputStream out = res.getOutputStream();
			try {
				// The bytes of the content string are decoded, and the stream is closed in finally
				// even if the write fails.
				out.write(Base64.decodeBase64(content.getBytes()));
			} finally {
				out.close();
			}
		} else {// 纯文本下载
			// A content type that already names a charset carries its own; otherwise UTF-8 is
			// passed to the header setup.
			String charset = contenttype.indexOf("charset") == -1 ? "UTF-8" : null;
			ServletFunc.setDownloadHeader(res, contenttype, charset, null, fn);
			res.setContentType(contenttype);
			res.getWriter().print(content);
		}
		return null;
	}

}
