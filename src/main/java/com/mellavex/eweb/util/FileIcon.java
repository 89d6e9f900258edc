/*
 * Maps a file name to an icon path by its lower-cased extension. The table is read once from the
 * icon.properties resource next to this class, and a name with no extension or no table entry gets
 * the default or caller-supplied icon.
 */
package com.mellavex.eweb.util;

import com.mellavex.util.FileFunc;
import com.mellavex.util.MiniProperties;
import com.mellavex.util.StrFunc;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * 获取文件所属类型对应的图标
 * 
 */
public class FileIcon {
	/**
	 * 取得文件所对应的图标
	 * @param file 需要获取图标的文件，不允许带路径，如：abc.txt
	 * @return 对应的图标相对路径，如：eui/images/file/txt.gif
	 */
	public static String getIcon(String file) {
		return getIcon(file, DEFAULT_ICON);
	}

	/**
	 * 取得文件所对应的图标
	 * @param file 需要获取图标的文件，不允许带路径，如：abc.txt
	 * @param defaulticon 获取不到的时候的默认图标
	 * @return 对应的图标相对路径，如：eui/images/file/txt.gif
	 */
	public static String getIcon(String file, String defaulticon) {
		if (StrFunc.isNull(file))
			return defaulticon;
		String ext = FileFunc.extractFileExt(file);
		if (StrFunc.isNull(ext))
			return defaulticon;
		// Keys are stored with a leading dot, so a lookup matches only when extractFileExt returns
		// the dot with the extension; properties keys with upper-case letters never match.
		ext = ext.toLowerCase();
		String icon = (String) ICONS.get(ext);
		return StrFunc.isNull(icon) ? defaulticon : icon;
	}

	/**
	 * These fields must stay above the static block: static initialisers run in textual order, and
	 * the block needs ICONS and DEFAULT_ICON_PATH already set.
	 */
	private static HashMap ICONS = new HashMap();
	private static String DEFAULT_ICON_PATH = "eui/images/file/";
	private static String DEFAULT_ICON = DEFAULT_ICON_PATH + "none.gif";

	static {
		try {
			InputStream in = FileIcon.class.getResourceAsStream("icon.properties");
			try {
				MiniProperties props = new MiniProperties();
				props.load(in);
				for (Enumeration e = props.keys(); e.hasMoreElements();) {
					String ext = (String) e.nextElement();
					String name = props.getProperty(ext);
					if (ext != null)
						ext = ext.trim();
					if (name != null)
						name = name.trim();
					if (StrFunc.isNull(ext) || StrFunc.isNull(name)) {
						continue;
					}
					// E.g. a line txt = txt.gif becomes the key .txt with the value
					// eui/images/file/txt.gif; blank keys or names are skipped.
					ICONS.put("." + ext, DEFAULT_ICON_PATH + name);
				}
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (Exception e) {
			// A load failure aborts class initialisation, so every later use of FileIcon in this
			// class loader fails instead of running with an empty table.
			throw new RuntimeException(e);
		}
	}
}
