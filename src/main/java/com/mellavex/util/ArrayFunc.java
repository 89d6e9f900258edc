/*
 * Static array helpers for search, concatenation, conversion and joining, tolerant of null arrays.
 */
package com.mellavex.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * 数组相关的工具函数。
 */
public class ArrayFunc {

	/**
	 * 在数组中查找v（用equals比较），返回其位置，找不到或数组为null时返回-1
	 */
	public static int find(Object[] a, Object v) {
		for (int i = 0; a != null && i < a.length; i++) {
			// A null v matches the first null element; otherwise v.equals decides, so the array
			// may hold nulls.
			if (v == null ? a[i] == null : v.equals(a[i]))
				return i;
		}
		return -1;
	}

	/**
	 * 在整数数组中查找v，返回其位置，找不到或数组为null时返回-1
	 */
	public static int find(int[] a, int v) {
		for (int i = 0; a != null && i < a.length; i++) {
			if (a[i] == v)
				return i;
		}
		return -1;
	}

	/**
	 * 合并两个数组，a在前b在后；任一个为null时返回另一个
	 */
	public static String[] merge(String[] a, String[] b) {
		if (a == null || b == null)
			return a == null ? b : a;
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * 把集合中的元素转为字符串数组（元素调用toString，null仍为null）；集合为null时返回null
	 */
	public static String[] list2array(Collection c) {
		if (c == null)
			return null;
		String[] r = new String[c.size()];
		Iterator it = c.iterator();
		// Stops early if the iterator yields fewer items than size() reported, leaving trailing
		// nulls.
		for (int i = 0; i < r.length && it.hasNext(); i++) {
			r[i] = StrFunc.object2str(it.next());
		}
		return r;
	}

	/**
	 * 用分隔符sep把数组连接成一个字符串，null元素作为空串；数组为null时返回null
	 */
	public static String array2Str(String[] a, char sep) {
		if (a == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			// E.g. {"a", null, "b"} joined with ',' gives a,,b.
			if (i > 0)
				sb.append(sep);
			sb.append(StrFunc.null2blank(a[i]));
		}
		return sb.toString();
	}
}
