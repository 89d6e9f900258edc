/*
 * Multi-field autocomplete over rows of String arrays. getDropDownList scans the subclass's data
 * source in order and keeps each row where any filter-field column passes the same matchTxt test
 * as the single-field version, stopping at maxlen rows. Field values are read by the position of
 * the field id in getFieldids.
 */
package com.mellavex.eweb.autocomplete;

import com.mellavex.util.ArrayFunc;
import com.mellavex.util.StrFunc;

import java.util.ArrayList;

/**
 * 实现了多字段匹配的自动补全功能
 */
public abstract class AutoComplete_MultiImpl implements AutoComplete {
	public ArrayList getDropDownList(String inputStr, int maxlen) {
		return getMatchDataList(getDataSource(), inputStr, maxlen);
	}

	protected ArrayList getMatchDataList(Object[] cache, String filter, int maxlen) {
		// A non-positive maxlen means no limit; the list then starts with room for 10.
		ArrayList list = new ArrayList(maxlen <= 0 ? 10 : maxlen);
		for (int i = 0; i < cache.length; i++) {
			Object obj = cache[i];
			if (match(obj, filter)) {
				list.add(obj);
				if (maxlen > 0 && list.size() == maxlen) {
					return list;
				}
			}
		}
		return list;
	}

	protected boolean match(Object obj, String filter) {
		int[] fields = getFilterFields();
		for (int i = 0; i < fields.length; i++) {
			// Each filter field is a column index into the row, so rows must be String arrays at
			// least that long.
			String str = ((String[]) obj)[fields[i]];
			if (StrFunc.isNull(str)) {
				continue;
			}
			if (AutoComplete_SingleImpl.matchTxt(str, filter)) {
				return true;
			}
		}
		return false;
	}

	public String getFieldValue(Object obj, String fieldid) {
		int index = ArrayFunc.find(this.getFieldids(), fieldid);
		// A field id not found in getFieldids yields null instead of an index error.
		if (index < 0) {
			return null;
		}
		return ((String[]) obj)[index];
	}
	/**
	 * 需要过滤的字段的索引
	 */
	protected abstract int[] getFilterFields();

	/**
	 * 获取自动补全功能对应的数据列表（包含多个字段）
	 */
	protected abstract String[][] getDataSource();
}
