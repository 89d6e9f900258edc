/*
 * Spring controller for uploads with progress polling. A request without an action parameter is
 * taken as the upload itself, and its files are written into a fixed Temp folder; any other
 * request goes to the parent's dispatch. The "query" action there writes the current upload
 * listener's JSON only when the listener reports an update.
 */
package com.mellavex.eweb.upload;

import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.action.Action_Js;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.security.SecurityFunc;

import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * ActionUploadPro 是上传进度条功能
 */
@Controller
@RequestMapping(value = "/uploadpro")
public class ActionUploadPro extends Action_Js {
	@Override
    public String execute(HttpServletRequest req,HttpServletResponse res) throws Exception {
		String action = req.getParameter("action");
		if (StrFunc.isNull(action)) {
			return doUpload(req, res);
		}
		return super.execute(req, res);
	}
	@Override
	public String jsexecute(HttpServletRequest req,HttpServletResponse res,ClientResult result) throws Exception {
		String action = req.getParameter("action");
		if ("query".equalsIgnoreCase(action)) {
			UploadListenerEx ulistener = UploadEx.getCurrentUploadListener(req);
			if (ulistener != null) {
				// A poll with no new progress writes nothing and still returns null.
				if (ulistener.hasUpdate()) {
					PrintWriter out = result.getWriter();
					out.print(SecurityFunc.filter(ulistener.getJSON()));
				}
			}
		} 
		return null;
	}

	
	/**
	 * 将上传的文件写入d盘的Temp目录
	 * @param request
	 * @param response
	 * @return null
	 */
	private String doUpload(HttpServletRequest request, HttpServletResponse response) {		
		try {
			UploadEx upload = new UploadEx(request);
			Iterator files= upload.getFiles();
			FileItem fItem = null;
			while (files != null && files.hasNext()) {
				fItem = (FileItem)files.next();
				String fn = fItem.getName();
				if (StrFunc.isNull(fn)) continue;				
				// Client paths are cut at backslashes and the last segment is kept, e.g.
				// "C:\docs\a.txt" becomes "a.txt", while a name without backslashes stays whole.
				String[] pathParts = fn.split("\\\\");
								
				try {
					String temp = "d:" + File.separator + "Temp" + File.separator + pathParts[pathParts.length-1];
					// The target is passed through SecurityFunc.checkFile with the Temp folder as
					// base before anything is written.
					File tempfile = SecurityFunc.checkFile(temp, "d:" + File.separator + "Temp", null);
					fItem.write(tempfile);
				} finally {
					// delete runs even when the write throws, releasing the item's temporary
					// storage.
					fItem.delete();
				}
			}		
		} catch (Exception ex) {
			ExceptionHandler.rethrowRuntimeException(ex);
		}
		return null;
	}

}
