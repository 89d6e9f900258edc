/*
 * Resource action that ResourcePath maps by a fixed name, by a prefix and by a regex. A plain
 * request runs execute, which writes exec. A resource request runs resoureForward, which writes
 * fwd: plus the resource id, so the body shows which path handled the request.
 */
package com.mellavex.eweb.testc;

import com.mellavex.eweb.ResourcePath;
import com.mellavex.eweb.action.Action;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 测试用的资源 Action：按名称、前缀、正则三种方式映射资源 id
 */
@Controller
@RequestMapping("/testc/res")
@ResourcePath(value = "testc_named", prefix = "testcpre_", regex = "testcre_\\d+")
public class TestcResAction extends Action {

	@Override
	public String execute(HttpServletRequest req, HttpServletResponse res) throws Exception {
		res.getWriter().write("exec");
		return null;
	}

	@Override
	protected String resoureForward(String oper, String rid, Map<String, Object> params, HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		// Echoing rid lets a caller check that ids such as testcre_12 or testcpre_x reach this
		// method with the id intact.
		res.getWriter().write("fwd:" + rid);
		return null;
	}
}
