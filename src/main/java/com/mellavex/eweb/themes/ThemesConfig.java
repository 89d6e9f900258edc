/*
 * Loads theme definitions once from an XML resource and serves them by name. getThemes parses the
 * file on its first call under the class lock, keeps the array in file order and builds a
 * name-to-theme map beside it. getTheme and getExistTheme both call getThemes first, so both
 * caches exist before they read them. A blank or unknown name resolves to the first configured
 * theme.
 */
package com.mellavex.eweb.themes;

import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.XmlFunc;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 主题配置
 */
public class ThemesConfig {
	private static String getConfigfile(String path) {
		return path + "themesconfig.xml";
	}

	/**
	 * Assigned only after loadConfig returns, so a failed load leaves it null and the next
	 * getThemes call tries again.
	 */
	private static Theme[] themes = null;
	private static Map<String, Theme> themesmap = null;
	
	/**
	 * 获取主题列表，主题按照themesconfig.xml中配置的顺序排序
	 * 详细信息参考Theme类
	 */
	public synchronized static Theme[] getThemes() {
		if (themes == null) {
			try {
				themes = loadConfig();
				themesmap = new HashMap<String, Theme>();
			
				for (int i = 0; i < themes.length; i++) {
					themesmap.put(themes[i].getName(), themes[i]);
				}
				
			} catch (Exception ex) {
				ExceptionHandler.rethrowRuntimeException(ex);
			}
		}

		return themes;
	}
	/**
	 * 根据主题名字获取主题
	 */
	public static Theme getTheme(String theme) {
		getThemes();
		// The name is first normalised by getExistTheme, so an unknown name yields the first theme
		// rather than null from the map.
		return themesmap.get(getExistTheme(theme));
	}
	/**
	 * 获取存在的主题名字 如果theme不存在就返回缺省的，缺省是配置文件中配置为第一个的
	 */
	public static String getExistTheme(String theme) {
		getThemes();
		if (themes == null) {
			return null;
		}

		// Example: with themes "blue" then "gray" configured, null, "" and "red" all give "blue",
		// while "gray" is returned as is.
		if (StrFunc.isNull(theme)) {
			return themes[0].getName();
		}
		
		if (themesmap.containsKey(theme)) {
			return theme;
		} else {
			return themes[0].getName();
		}
	}

	private static Theme[] loadConfig() throws Exception {
		InputStream input;
		Theme[] themes;
		// A file under /config/overwrite/ takes precedence; /config/ is read only when that
		// resource is absent.
		input = ThemesConfig.class.getResourceAsStream(getConfigfile("/config/overwrite/"));
		if (input == null) {
			input = ThemesConfig.class.getResourceAsStream(getConfigfile("/config/"));
		}
		
		if (input == null) {
			throw new RuntimeException4I18N("com.mellavex.eweb.themes.themesconfig.cofignotexit","主题配置文件不存在");
		}

		try {
			Document xmlDoc = XmlFunc.getDocument(input);
			Element root = xmlDoc.getDocumentElement();
			// getElementsByTagName matches theme elements at any depth in document order, and that
			// order fixes the array order and so the default theme.
			NodeList themeNodes = root.getElementsByTagName("theme");

			themes = new Theme[themeNodes.getLength()];

			for (int i = 0; i < themeNodes.getLength(); i++) {
				Element themeElement = (Element) themeNodes.item(i);
				themes[i] = new Theme();

				themes[i].setName(themeElement.getAttribute("name"));
				themes[i].setCaption(themeElement.getAttribute("caption"));
				themes[i].setCaptionKey(themeElement.getAttribute("captionkey"));
				themes[i].setImage(themeElement.getAttribute("image"));

				NodeList urlNodes = themeElement.getElementsByTagName("url");
				Map<String, String> urlmap = new HashMap<String, String>();
				// A repeated url name keeps the text of the last element with that name; url
				// elements nested deeper inside the theme are included too.
				for (int j = 0; j < urlNodes.getLength(); j++) {
					Element urlElement = (Element) urlNodes.item(j);

					String urlname=urlElement.getAttribute("name");
					String urltext=urlElement.getTextContent();
					
					urlmap.put(urlname,urltext);
				}
				themes[i].setUrlmap(urlmap);
			}
		} finally {
			input.close();
		}
		return themes;
	}
}
