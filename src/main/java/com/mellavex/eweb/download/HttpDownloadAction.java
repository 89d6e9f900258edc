/*
 * Handles the httpdownload mapping. With action=ping, each id in the comma-separated cacheids list
 * has its entry marked active so it is not expired. Any other request downloads the entry named by
 * cacheid.
 */
package com.mellavex.eweb.download;

import com.mellavex.eweb.action.Action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/httpdownload")
public class HttpDownloadAction extends Action {
	
	public String execute(HttpServletRequest req, HttpServletResponse res) {
		String action = req.getParameter("action");
		if("ping".equalsIgnoreCase(action)) { // 回传"正在下载，勿删除" 命令
			String cacheids = req.getParameter("cacheids");
			HttpDownloadCacher.getInstance().ping(cacheids);
			return null;
		}
		String cacheid = req.getParameter("cacheid");
		HttpDownloadCacher.getInstance().download(cacheid, req, res);
		return null;
	}
}
