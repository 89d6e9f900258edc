/*
 * Endpoints under /testd, each producing one response case for the result and MVC tests. They
 * return plain and JSON-looking strings, a map, ApiResultObj and RestResultInfo bodies, Date and
 * Calendar values, and a validated bean. ble and retry throw, so the exception handling builds
 * their bodies. cr writes its ClientResult to the response directly.
 */
package com.mellavex.eweb.testd;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.result.ApiResultObj;
import com.mellavex.eweb.result.RestResultInfo;
import com.mellavex.exception.BusinessLogicException;
import com.mellavex.exception.PermissionDenyException;

import feign.Request;
import feign.RetryableException;

/** 测试用的控制器 */
@Controller
@RequestMapping("/testd")
public class TestdController {

	@RequestMapping("/str")
	@ResponseBody
	public String str(@RequestParam String s) {
		return s;
	}

	@RequestMapping("/map")
	@ResponseBody
	public Map map() {
		return Collections.singletonMap("a", 1);
	}

	@RequestMapping("/api")
	@ResponseBody
	public ApiResultObj api(@RequestParam String oper) {
		ApiResultObj r = new ApiResultObj();
		r.setUid("u1");
		// The boolean from checkOper is ignored, because the object itself records the error and
		// is returned along with uid u1.
		r.checkOper(oper);
		return r;
	}

	@RequestMapping("/rest")
	@ResponseBody
	public RestResultInfo rest() {
		RestResultInfo r = new RestResultInfo();
		r.setException(new PermissionDenyException("testd.pm", "denied"));
		return r;
	}

	@RequestMapping("/ble")
	public void ble() {
		throw new BusinessLogicException("testd.ble", "ble msg");
	}

	@RequestMapping("/retry")
	public void retry() {
		// Builds a RetryableException with status 503, a GET to /x, empty headers and no body, so
		// there is a concrete retryable failure to throw.
		throw new RetryableException(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "down", null, null,
				Request.create(Request.HttpMethod.GET, "/x", Collections.EMPTY_MAP, (byte[]) null, null));
	}

	@RequestMapping("/cr")
	public void cr(ClientResult r, HttpServletRequest req, HttpServletResponse res) throws Exception {
		r.setResultError("cr msg");
		// The ERROR result and message are written straight to the response by ClientResult, so
		// the method returns nothing.
		r.writeTo(req, res);
	}

	@RequestMapping("/date")
	@ResponseBody
	public String date(@RequestParam Date d, @RequestParam Calendar c) {
		// Both values are epoch milliseconds joined by a comma. The same date passed twice gives
		// two equal numbers.
		return d.getTime() + "," + c.getTimeInMillis();
	}

	@RequestMapping("/valid")
	@ResponseBody
	public String valid(@Valid TestdBean b) {
		return "ok";
	}
}
