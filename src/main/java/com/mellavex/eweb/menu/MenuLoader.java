/*
 * Loads menu and toolbar XML into a Menu, keeping the CDATA text of the first script element apart
 * from the rest of the document. The document is changed in place: the script element is removed
 * and, in preview mode, action attributes are stripped from item elements. What remains is
 * serialized as UTF-8 text into the menu content.
 */
package com.mellavex.eweb.menu;

import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.XmlFunc;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 主菜单和工具条加载工具
 */
public class MenuLoader {

	public static final int VFS = 0;
	public static final int CLASSPATH = 1;

	public static final String TAG_COOLBAR = "coolbar";
	public static final String TAG_POPMENU = "menu";
	public static final String TAG_ITEM = "item";
	public static final String TAG_XUI = "xui";
	/**
	 * Attributes removed from each item element when preview is true.
	 */
	private static final String[] REMOVEATTRS = new String[] { "cmd", "visible", "onclick", "enabled", "oninit" };

	public static final String TAG_SCRIPT = "script";

	public static Menu loadMenu(String menuxml, boolean preview) {
		try {
			Document menudoc = XmlFunc.getDocument(menuxml);
			return getMenu(menudoc, preview);
		} catch (Exception ex) {
			// Checked parse or serialization errors are passed on as runtime exceptions.
			ExceptionHandler.rethrowRuntimeException(ex);
			return null;
		}
	}

	public static Menu getMenu(Document menudoc, boolean preview) throws Exception {
        Menu menu = new Menu();

		NodeList nl = menudoc.getElementsByTagName(TAG_SCRIPT);
		// Only the first script element is used; any others stay in the content.
		if (nl != null && nl.getLength() > 0) {
			Node node = nl.item(0);
			Node n;
			// Takes the first CDATA child; if there is none, n ends as null and no script is set,
			// but the element is still removed.
			for (n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.CDATA_SECTION_NODE) {
					break;
				}
			}
			if (n != null) {
                menu.setScript(n.getNodeValue());
			}

			// The element is removed before serialization so the script text is not also left in
			// the content.
			node.getParentNode().removeChild(node);
		}
		//预览时去除相关属性

		if (preview) {
			processPreview(menudoc);
		}

		byte[] contents = XmlFunc.document2bytes(menudoc, "utf-8");
        menu.setContent(new String(contents, "utf-8"));
        return menu;
	}


	private static void processPreview(Document menudoc) {
		NodeList nl = menudoc.getElementsByTagName(TAG_ITEM);
		if (nl != null && nl.getLength() > 0) {
			// Every item element anywhere in the document is processed, nested ones included.
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				NamedNodeMap map = node.getAttributes();
				for (String key : REMOVEATTRS) {
					// DOM removeNamedItem throws when the attribute is absent, hence the check
					// first.
					if (map.getNamedItem(key) != null) {
						map.removeNamedItem(key);
					}
				}
			}
		}
	}

}
