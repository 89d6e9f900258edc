/*
 * Action_Js whose single action, hello, returns a map holding the who parameter under hello; the
 * value is null when who is absent.
 */
package com.mellavex.eweb.testb;

import com.mellavex.eweb.action.Action_Js;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * /oem.do?cls=... 执行的 Action_Js：action=hello 返回 json
 */
public class TestbOemJs extends Action_Js {
	public Map action_hello(HttpServletRequest req) {
		Map m = new HashMap();
		m.put("hello", req.getParameter("who"));
		return m;
	}
}
