/*
 * Main-frame filter that matches an entry only when its id equals the X-Testa-Filter header of the
 * current request; setExpJs and setAttr do nothing.
 */
package com.mellavex.eweb.testa;

import com.mellavex.eweb.mainframe.MainFrameFilter;
import com.mellavex.eweb.util.ServletFunc;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 只在带请求头 X-Testa-Filter 的请求中滤掉 id 为该头的值的主框架条目
 */
@Component("testaMainFrameFilter")
public class TestaMainFrameFilter implements MainFrameFilter {

	public void setExpJs(List<String> js) {
	}

	public boolean filter(JSONObject ns) {
		HttpServletRequest req = ServletFunc.getRequest();
		// With no current request this returns false, and equals against a missing header also
		// gives false, so nothing is matched.
		return req != null && ns.optString("id").equals(req.getHeader("X-Testa-Filter"));
	}

	public void setAttr(HttpServletRequest req) {
	}
}
