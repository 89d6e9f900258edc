/*
 * Static helpers for classpath lookup with a config override rule, path normalization, extension
 * handling, Unix-style cd, and file writing and deletion. Classpath reads try the thread context
 * class loader first, then the loader of this class.
 */
package com.mellavex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 文件和路径相关的工具函数
 */
public final class FileFunc {
	private static final String CONFIG = "/config/";
	private static final String CONFIG_OVERWRITE = "/config/overwrite/";

	private FileFunc() {
	}

	/**
	 * 从classpath读取资源，/config/下的资源优先使用/config/overwrite/下的同名文件，不存在时返回null
	 */
	public static InputStream getResourceOverwrite(String path) {
		if (path == null)
			return null;
		path = replaceSeparatorChar(path);
		if (!path.startsWith("/"))
			path = "/" + path;
		// E.g. /config/menu/a.xml first tries /config/overwrite/menu/a.xml; paths already under
		// overwrite skip this, so no overwrite/overwrite lookup happens.
		if (path.startsWith(CONFIG) && !path.startsWith(CONFIG_OVERWRITE)) {
			InputStream in = getResource(CONFIG_OVERWRITE + path.substring(CONFIG.length()));
			if (in != null)
				return in;
		}
		return getResource(path);
	}

	private static InputStream getResource(String path) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// Class loader resource names have no leading slash, so the slash added above is cut off.
		String nm = path.substring(1);
		// The context loader can be null in some threads; then only this class's loader is tried.
		InputStream in = cl == null ? null : cl.getResourceAsStream(nm);
		return in != null ? in : FileFunc.class.getClassLoader().getResourceAsStream(nm);
	}

	/**
	 * 把\替换为/
	 */
	public static String replaceSeparatorChar(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	/**
	 * 转为以/分隔的路径，并去掉重复的/
	 */
	public static String formatUnixDir(String path) {
		return path == null ? null : replaceSeparatorChar(path).replaceAll("/{2,}", "/");
	}

	private static int extIndex(String fn) {
		int i = fn.lastIndexOf('.');
		// A dot counts only after the last separator of either kind, so a.b/c has no extension,
		// while .bashrc yields .bashrc.
		return i > Math.max(fn.lastIndexOf('/'), fn.lastIndexOf('\\')) ? i : -1;
	}

	/**
	 * 返回文件的扩展名，包含点，如.txt，没有扩展名时返回""
	 */
	public static String extractFileExt(String fn) {
		if (fn == null)
			return "";
		int i = extIndex(fn);
		return i < 0 ? "" : fn.substring(i);
	}

	/**
	 * 去掉文件的扩展名
	 */
	public static String excludeFileExt(String fn) {
		if (fn == null)
			return null;
		int i = extIndex(fn);
		return i < 0 ? fn : fn.substring(0, i);
	}

	/**
	 * 保证路径以文件分隔符结尾
	 */
	public static String includePathSeparator(String path) {
		if (path == null || path.length() == 0)
			return File.separator;
		char c = path.charAt(path.length() - 1);
		return c == File.separatorChar || c == '/' ? path : path + File.separator;
	}

	/**
	 * 删除文件或整个目录
	 */
	public static boolean remove(String path) {
		// deleteQuietly returns false instead of throwing, both on failure and when nothing
		// exists.
		return path != null && FileUtils.deleteQuietly(new File(path));
	}

	/**
	 * 模拟unix下先cd base再cd path后所在的目录，绝对路径path替换base，..不会超出根目录
	 */
	public static String cd_unixlike(String base, String path) {
		String p = path == null ? "" : replaceSeparatorChar(path);
		// An absolute path ignores base; e.g. base /a/b with path ../c gives /a/c, and path /x
		// gives /x.
		if (!p.startsWith("/"))
			p = (base == null ? "" : replaceSeparatorChar(base)) + "/" + p;
		List<String> segs = new ArrayList<String>();
		for (String s : p.split("/")) {
			if (s.length() == 0 || ".".equals(s))
				continue;
			if ("..".equals(s)) {
				// A .. at the root is dropped, so /.. gives /.
				if (!segs.isEmpty())
					segs.remove(segs.size() - 1);
			} else {
				segs.add(s);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String s : segs)
			sb.append('/').append(s);
		// With no segments left the result is the root /.
		return sb.length() == 0 ? "/" : sb.toString();
	}

	/**
	 * 把字节数组写入文件，父目录不存在时自动创建
	 */
	public static void buf2file(byte[] bs, String path) throws IOException {
		// Any existing file at path is overwritten.
		FileUtils.writeByteArrayToFile(new File(path), bs);
	}
}
