/*
 * Single-field autocomplete where each data source entry is one string, exposed under the sole
 * field id key. getDropDownList keeps entries, in source order, whose text passes matchTxt against
 * the filter, up to maxlen. matchTxt is static so the multi-field version reuses it.
 */
package com.mellavex.eweb.autocomplete;

import com.mellavex.util.StrFunc;
import com.mellavex.util.security.SecurityFunc;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 客户端搜索框默认使用的自动补全功能接口，支持单一的输入。  </br>
 * 默认的输入框中的字符串是String，并且返回的数据应该是每行只有一个字符串的数据集。
 */
public abstract class AutoComplete_SingleImpl implements AutoComplete{
	public ArrayList getDropDownList(String inputStr,int maxlen) {
		return getMatchDataList(getDataSource(),inputStr,maxlen);
	}
	
	public String getFieldValue(Object obj,String fieldid){
		return obj.toString();
	}
	
	public String[] getFieldids(){
		return new String[]{"key"};
	}
	
	protected ArrayList getMatchDataList(Object[] cache,String inputStr,int maxlen){
		ArrayList list = new ArrayList(maxlen<=0?10:maxlen);
		for(int i=0;i<cache.length;i++){
			Object obj = cache[i];
			String str = getFieldValue(obj,"key");
			// Entries with an empty value are kept only when the filter is empty too, and they are
			// added without counting toward the maxlen cap.
			if(StrFunc.isNull(str)){
				if(StrFunc.isNull(inputStr))
					list.add(obj);
				continue;
			}
			if(match(str,inputStr)){
				list.add(obj);
				if(maxlen>0 && list.size() == maxlen){
					return list;
				}
			}
		}
		return list;
	}
	
	protected boolean match(String str,String filter) {
		return matchTxt(str, filter);
	}
	
	public static boolean matchTxt(String str, String filter){
		str = SecurityFunc.filter(str);
		filter = StrFunc.null2blank(SecurityFunc.filter(filter));
		// The filter is wrapped in stars before it becomes a pattern because matches() must cover
		// the whole string, so the stars are what let text around the filter still be accepted.
		if (!StrFunc.isNull(filter)) {
			filter = StrFunc.convert2Regex("*" + filter+"*");
		}
		// Both strings pass through SecurityFunc.filter first, so matching runs on the filtered
		// forms, and CASE_INSENSITIVE ignores letter case.
		return Pattern.compile(filter, Pattern.CASE_INSENSITIVE).matcher(str).matches();
	}

	/**
	 * 获取自动补全功能对应的数据列表（只有name和val，或者只有name）
	 */
	protected abstract String[] getDataSource();
}
