/*
 * Static helpers for menu paths, dotted version strings and DOM attributes. The path helpers
 * normalize separators through FileFunc before they cut or join.
 */
package com.mellavex.eweb.menu;

import com.mellavex.util.FileFunc;
import com.mellavex.util.StrFunc;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MenuFuncs {

	public static String extractMenuName(String parent, String path) {
		parent = FileFunc.replaceSeparatorChar(parent);
		String menuname = FileFunc.replaceSeparatorChar(path);
		if (menuname.indexOf(parent) > -1) {
			// Cuts everything up to the end of the first match of parent, e.g. parent "menus" and
			// path "root/menus/tools/a.xml" give "/tools/a.xml", then "tools/a.xml" once the
			// leading slash is removed.
			menuname = menuname.substring(menuname.indexOf(parent) + parent.length());
		}
		if (menuname.startsWith("/")) {
			menuname = menuname.substring(1);
		}
		return menuname;
	}

	public static String joinMenuName(String parent, String menuname) {
		parent = FileFunc.replaceSeparatorChar(parent);
		menuname = FileFunc.replaceSeparatorChar(menuname);
		// A slash is added only when parent lacks one, so "a" with "b.xml" and "a/" with "b.xml"
		// both give "a/b.xml".
		return parent + (parent.endsWith("/") ? "" : "/") + menuname;
	}

	public static int compareVersion(String v1, String v2) {
		String[] v1strs = v1.split("\\.");
		String[] v2strs = v2.split("\\.");
		// Missing parts count as 0, and so do parts that parseInt cannot read, so "1.2" equals
		// "1.2.0", while "1.10" against "1.9" returns 10 - 9 = 1.
		int len = Math.max(v1strs.length, v2strs.length);
		for (int i = 0; i < len; i++) {
			int vv1 = (i >= v1strs.length) ? 0 : StrFunc.parseInt(v1strs[i], 0);
			int vv2 = (i >= v2strs.length) ? 0 : StrFunc.parseInt(v2strs[i], 0);
			if (vv1 != vv2) {
				return vv1 - vv2;
			}
		}
		return 0;
	}

	public static Map<String, String> getElemnetAttribute(Element el) {
		NamedNodeMap attributemap = el.getAttributes();
		// Maps each attribute name to its value, with the map sized to the attribute count.
		Map<String, String> map = new HashMap<String, String>(attributemap.getLength());
		for (int i = 0; i < attributemap.getLength(); i++) {
			Node node = attributemap.item(i);
			map.put(node.getNodeName(), node.getNodeValue());
		}
		return map;
	}


}
