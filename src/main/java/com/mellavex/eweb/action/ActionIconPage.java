/*
 * Base for icon-list pages. getListObj reads a JSON array from the subclass's config path, drops
 * entries for which filter returns true, replaces each caption with its localized text, and serves
 * the result as JSON for action=list. listPage reuses that list and a title parameter to fill
 * request attributes for the icon view. Subclasses can hook in extra attributes and choose the
 * view name.
 */
package com.mellavex.eweb.action;

import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

public abstract class ActionIconPage {
	
	protected abstract String getConfigPath();
	
	protected boolean filter(HttpServletRequest req,JSONObject obj){
		return false;
	}

	@RequestMapping(params = "action=list")
	@ResponseBody
	public JSONArray getListObj(HttpServletRequest req){
		// Entries whose filter returns true are left out; the default filter keeps them all.
		JSONArray newarr = new JSONArray();
		InputStream in = FileFunc.getResourceOverwrite(getConfigPath());
		try {
			JSONArray arr = new JSONArray(StmFunc.readString(in,"UTF-8"));
			for(int i = 0;i<arr.length();i++){
				JSONObject obj = arr.optJSONObject(i);
				if(!filter(req,obj)){
					// captionKey is the localization key, and the existing caption is the fallback
					// text.
					obj.put("caption", I18N.getString(obj.optString("captionKey"), obj.optString("caption")));
					newarr.put(obj);
				}
			}
		} catch (IOException e) {
			ExceptionHandler.rethrowRuntimeException(e);
		} finally{
			// The stream is closed in every case, including after a read failure.
			IOUtils.closeQuietly(in);
		}
		return newarr;
	}
	
	protected abstract String getTitle();
	
	@RequestMapping
	public String listPage(HttpServletRequest req){
		JSONArray arr = getListObj(req);
		String title = SecurityFunc.checkXSSParam(req, "title");
		// The title is checked, unescaped, then checked again, since unescaping can produce
		// characters the first check never saw.
		title = SecurityFunc.checkXSSParam(StrFunc.unescape(title));
		String showcrums=SecurityFunc.checkBoolean(req.getParameter("showcrums"));
		req.setAttribute("data", arr);
		// Falls back to getTitle() when no title parameter was given.
		req.setAttribute("title", StrFunc.null2default(title, getTitle()));
		req.setAttribute("showcrums",StrFunc.null2default(showcrums,""));
		setAttribute(req);
		return getIconPage();
	}
	
	protected void setAttribute(HttpServletRequest req) {
		
	}

	protected String getIconPage() {
		return "eweb/templet/defaulticonpage";
	}
	
}
