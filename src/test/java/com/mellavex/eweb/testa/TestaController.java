/*
 * Turns a request into an error case so error handling can be exercised. The ex parameter picks
 * either the broken-template view or an exception type. If fwd is present, the exception is stored
 * as the exception request attribute and the request is forwarded to the error page instead of
 * being thrown.
 */
package com.mellavex.eweb.testa;

import com.mellavex.eweb.action.Action;
import com.mellavex.exception.BusinessLogicException;
import com.mellavex.exception.PermissionDenyException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 测试用页面：/testa/throw.do?ex=biz|perm|其它 抛出相应的异常；带 fwd 参数时把异常放在 exception 属性中转到错误页；
 * ex=ftl 时显示渲染会出错的模板
 */
@Controller("testaController")
@RequestMapping("/testa/throw")
public class TestaController extends Action {

	@Override
	public String execute(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String ex = req.getParameter("ex");
		if ("ftl".equals(ex)) {
			return "testa/broken";
		}
		// Any ex other than biz or perm, including a missing parameter, ends up as an
		// IllegalStateException. The two business exceptions get null as their first argument.
		RuntimeException e = "biz".equals(ex) ? new BusinessLogicException(null, "testa biz")
				: "perm".equals(ex) ? new PermissionDenyException(null, "testa perm") : new IllegalStateException("testa state");
		if (req.getParameter("fwd") != null) {
			req.setAttribute("exception", e);
			return forward("/eweb/error", req, res);
		}
		throw e;
	}
}
