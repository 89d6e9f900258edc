/*
 * Controller for /welcome that builds the main navigation from an XML document, taken from the
 * optional MainFrameConfigService or else from the classpath file /config/mainframe.xml. The root
 * element and its nested item and items elements become JSON objects of their attributes. The
 * MainFrameFilterChain can drop any object, and an items group with no kept children is dropped
 * too. The tree, escaped for JavaScript, goes into the navigators attribute, alongside root script
 * tags and the logo, before the mainframe view is returned.
 */
package com.mellavex.eweb.action;

import com.mellavex.eweb.mainframe.MainFrameConfigService;
import com.mellavex.eweb.mainframe.MainFrameFilterChain;
import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.i18n.I18N;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Controller
@RequestMapping(path = "/welcome")
public class ActionMainFrame extends Action {
	
	@Autowired
	private MainFrameFilterChain chain;

	/**
	 * Optional bean; when it is absent, getMainnavigator reads the default file directly.
	 */
	@Autowired(required=false)
	private MainFrameConfigService ms;
	
	public static final String KEY_ROOTJS="rootjs";
	
	private static String fileurl = "/config/mainframe.xml";//此处定义默认配置的位置
	
	@Override
	public String execute(HttpServletRequest req, HttpServletResponse res) throws Exception {
		req.setAttribute("navigators", StrFunc.formatJsStr(getMainnavigator(req)));
		return "eweb/main/mainframe";
	}
	
	private String getMainnavigator(HttpServletRequest req) throws Exception{
		Document doc=null;
		if(this.ms!=null){//提供了配置服务时从服务获取
			try{
				// Any failure from the service is treated like no document, so the default file is
				// used.
				doc=ms.getMainframeDoc();
			}catch(Exception e){
				doc=null;
			}
		}
		if(doc==null){//未取得配置时读取默认配置文件
			InputStream in=null;
			try {
				// The leading "/" makes the path resolve from the classpath root.
				in=this.getClass().getResourceAsStream(fileurl);
				doc = XmlFunc.getDocument(in);
			} finally{
				if(in!=null){
					in.close();
				}
			}
		}
		
		try {
			Element page = doc.getDocumentElement();
			JSONObject result = getItems(page);

			// A null result means the root itself was filtered out or had no kept children; then
			// no attributes are set and the navigator string is empty.
			if (result == null) {
				return "";
			} else {
				req.setAttribute(KEY_ROOTJS, getRootJs(page, req));
				
				req.setAttribute("logo", getPropByName(page, "logo"));
				chain.setAttr(req);
				
				JSONArray items = result == null ? new JSONArray() : result.optJSONArray("items");
				return items.toString();
			}
		} catch (Exception e) {
			// Any failure in building the navigator, including a null document, is wrapped in a
			// RuntimeException carrying the localized read-error message.
			throw new RuntimeException(I18N.getString("com.mellavex.eweb.action.actionmainframe.readconfigerror", "读取界面配置文件失败"), e);
		}
		
	}

	private String getRootJs(Element page, HttpServletRequest req) {
		String rootjs=page.getAttribute(KEY_ROOTJS);
		// Blank entries between commas are skipped and the rest trimmed; "a.js, ,b.js" gives
		// [a.js, b.js], and each becomes a script tag prefixed with the context path.
		String[] rootJs=rootjs.split(",");
		List<String> jsList=new ArrayList<String>();
		int len=rootJs.length;
		for(int i=0;i<len;i++){
			String js=rootJs[i];
			if(StrFunc.isNull(js)){
				continue;
			}
			js=js.trim();
			jsList.add(js);
		}
		// The chain receives the list before the empty check, so it also gets an empty list.
		chain.setExpJs(jsList);
		if(jsList.isEmpty()){
			return "";
		}
		StringBuffer s=new StringBuffer();
		for(String js:jsList){
			s.append("<script src=\""+ServletFunc.getContextPath(req)+js+"\"></script>");
			s.append("\r\n");
		}
		return s.toString();
	}

	private String getPropByName(Element page, String name) {
		String prop=page.getAttribute(name);
     	if (StrFunc.isNull(prop)) {
			return "";
		}
		return prop;
	}

	/**
	 * Recursive. The element's attributes form obj, each child item is read without descending
	 * further, and each child items element recurses. Kept children go under "items", and obj
	 * becomes null if none survive.
	 */
	private JSONObject getItems(Element elem) {
		JSONObject obj = getItem(elem);
		if (obj == null) {
			return null;
		}
		JSONArray result = new JSONArray();
		NodeList nodes = elem.getChildNodes();
		int len = nodes.getLength();
		for (int i = 0; i < len; i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element item = (Element) node;
				String tagName = item.getTagName();
				JSONObject objitem = null;
				if ("item".equals(tagName)) {
					objitem = getItem(item);
				} else if ("items".equals(tagName)) {
					objitem = getItems(item);
				}
				if (objitem != null) {
					result.put(objitem);
				}
			}
		}
		if (result.length() > 0) {
			obj.put("items", result);
		} else {
			obj = null;
		}
		return obj;
	}
	
	/*由过滤器链判断，过滤结果为true表示过滤掉该项*/
	protected boolean filter(JSONObject obj){
		return chain.filter(obj);
	}

	private JSONObject getItem(Element elem) {
		JSONObject obj = new JSONObject();
		NamedNodeMap attrs = elem.getAttributes();
		if (attrs == null) {
			return null;
		}
		int len = attrs.getLength();
		for (int i = 0; i < len; i++) {
			Node item = attrs.item(i);
			String name = item.getNodeName();
			String value = item.getNodeValue();
			obj.put(name, value);
		}
		// A true result from the filter chain drops the object.
		if(filter(obj)){
			return null;
		}
		return obj;
	}

}
