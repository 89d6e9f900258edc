/*
 * Action_Js subclass with one action_ method per return type the dispatcher handles: a view name,
 * a map, a list, a JSONObject, a JSONArray, an XML Document, direct writer output, and a thrown
 * BusinessLogicException. The parameter lists differ between methods, so the request, response and
 * ClientResult are supplied according to what each method declares.
 */
package com.mellavex.eweb.testd;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.w3c.dom.Document;

import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.action.Action_Js;
import com.mellavex.exception.BusinessLogicException;

/** 测试用的 Action_Js：action=xxx 调用 action_xxx */
@Controller
@RequestMapping("/testd/js")
public class TestdJsAction extends Action_Js {

	String action_view() {
		return "eweb/main/indexcontent";
	}

	Map action_map(HttpServletRequest req, HttpServletResponse res, ClientResult r) {
		// Copies the result already held by ClientResult when the action runs into a header; the
		// test expects OK.
		res.setHeader("X-Testd", r.getResult());
		return Collections.singletonMap("p", req.getParameter("p"));
	}

	List action_list() {
		return Arrays.asList(1, "b");
	}

	JSONObject action_json() {
		return new JSONObject().put("name", "zz");
	}

	JSONArray action_array() {
		return new JSONArray().put("a").put("b");
	}

	Document action_doc() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement("testd"));
		return doc;
	}

	void action_flush(ClientResult r) {
		r.getWriter().print("ab");
		// Flushing mid-action is what is being tested: the caller expects ab exactly once, wrapped
		// as data.
		r.getWriter().flush();
	}

	void action_err(HttpServletRequest req) {
		// The m parameter becomes the exception message as is, so newlines or long text arrive
		// here untouched and are cleaned only when written out.
		throw new BusinessLogicException("testd.err", req.getParameter("m"));
	}
}
