/*
 * Serves an autocomplete lookup as XML. It reads id, filter and maxlen from the request and asks
 * the subclass for the matching AutoComplete. It then writes one data element per returned row,
 * with one attribute per field id, under a datasource root whose fields attribute lists the ids
 * joined by commas. An id with no AutoComplete ends the request with no output.
 */
package com.mellavex.eweb.autocomplete;

import com.mellavex.eweb.ClientResult;
import com.mellavex.eweb.action.Action_Js;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.XmlFunc;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ActionAutoCompleteAbstract extends Action_Js {

	public String jsexecute(HttpServletRequest req, HttpServletResponse res, ClientResult result) throws Exception {
		String id = req.getParameter("id");
		String filter = req.getParameter("filter");
		String maxlen = req.getParameter("maxlen");
		AutoComplete ac = getAutoComplete(id);
		if(ac == null) {
			return null;
		}
		int maxlength = Integer.parseInt(maxlen);
		ArrayList data = ac.getDropDownList(filter, maxlength);
		Document doc = XmlFunc.createDocument("datasource");
		Element root = doc.getDocumentElement();
		root.setAttribute("fields", ArrayFunc.array2Str(ac.getFieldids(), ','));
		// Caps the row count at both maxlen and the list size; e.g. 25 rows with maxlen 10 write
		// 10 elements, and a null list writes none.
		maxlength = data == null ? 0 : (data.size() > maxlength ? maxlength : data.size());
		String[] fieldids = ac.getFieldids();
		for (int i = 0; i < maxlength; i++) {
			Element elem = doc.createElement("data");
			Object obj = data.get(i);
			// Each attribute value comes from the AutoComplete itself, so the row object only has
			// to be readable by its own getFieldValue.
			for (int j = 0; j < fieldids.length; j++) {
				String fieldid = fieldids[j];
				XmlFunc.setElementAttribute(elem, fieldid, ac.getFieldValue(obj, fieldid));
			}
			root.appendChild(elem);
		}
		result.setContentType("text/xml; charset=UTF-8");
		XmlFunc.saveDocument(doc, result.getOutputStream(), "UTF-8", false);
		return null;
	}

	protected abstract AutoComplete getAutoComplete(String id);
}
