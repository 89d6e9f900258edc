/*
 * Serves resource paths by redirecting to action URLs. It takes the resource id after
 * "/resource/", checks it with SecurityFunc.checkResID and looks up its action URL in
 * ActionMapping. It then redirects to that URL with ".do" added, carrying the original parameters
 * plus forwardwith=resource and rid. An id with no URL redirects to the 404 error page.
 */
package com.mellavex.eweb.servlet;

import com.mellavex.eweb.actionsmgr.ActionMapping;
import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.StringMap;
import com.mellavex.util.security.SecurityFunc;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.util.UrlPathHelper;
import org.springframework.web.util.WebUtils;

@Configuration
public class ResourceServlet extends HttpServlet {
	private UrlPathHelper pathHelper = new UrlPathHelper();

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		Map<String, Object> parameters = WebUtils.getParametersStartingWith(
				req, null);
		 String rid = pathHelper.getLookupPathForRequest(req);
		int resIndex = rid.indexOf("/resource/");
		if (resIndex >= 0) {
			// For example, "/app/resource/a/b" gives "a/b". A path without the marker is kept
			// whole.
			rid = rid.substring(resIndex + "/resource/".length());
		}
		rid = StrFunc.ensureNotStartWith(rid, "/");
		SecurityFunc.checkResID(rid);
		ActionMapping mapping = ActionMapping.getInstance();
		String url = mapping.getActionURL(rid);
		if (!StrFunc.isNull(url)) {
			StringMap map = new StringMap();
			map.merge(parameters);
			map.setValue("forwardwith", "resource");
			map.put("rid", rid);
			String urlParams = map.toUrlParams();
			// The leading slash is dropped so that the redirect does not contain two slashes after
			// the context path. A mapping of "/x/y" becomes ctx + "/x/y.do?...".
			if (url.startsWith("/")) {
				url = url.substring(1);
			}
			ServletFunc.sendRedirect(req, res, req.getContextPath()
					+ "/" + url + ".do?" + urlParams);
		} else {
			ServletFunc.sendRedirect(req, res,req.getContextPath() + "/" + "esmain/error.do?code=404&url="+pathHelper.getRequestUri(req));
		}
	}

	private static final long serialVersionUID = -4970041441964262782L;
}
