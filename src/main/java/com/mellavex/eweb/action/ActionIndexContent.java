/*
 * Controller for /main/index: handle in Action applies the shared headers and error handling, and
 * execute only returns the index content view name.
 */
package com.mellavex.eweb.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/main/index")
public class ActionIndexContent extends Action{

	@Override
	public String execute(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		return "eweb/main/indexcontent";
	}

}
