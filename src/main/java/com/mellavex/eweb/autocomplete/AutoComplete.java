package com.mellavex.eweb.autocomplete;

import java.util.ArrayList;

/**
 * 客户端搜索框默认使用的自动补全功能接口，支持多字段。  </br>
 * 如某个搜索框的数据源包含（用户标识，用户名称，拼音），其中搜索过滤的字段是拼音。那么：  </br>
 * <pre>
 * String[] getFieldids(){
 * 	return "id","name","pinyin"；
 * }
 * ArrayList getDropDownList(String filter,int maxlen){
 * 	//查询出data
 * 	return data；//data中元素应该为(id，name，pinyin)数组（String[]）
 * }
 * String getFieldValue(Object rowdata,String fieldid){//rowdata是getDropDownList中返回的data中的元素
 * 	int fieldindex = ArrayFunc.find(getFieldids(),fieldid);
 * 	String[] f = rowdata;
 * 	return f[fieldindex];
 * }
 * </pre>
 *
 */
public interface AutoComplete {
	/**
	 *	过滤条件str为filter，重新计算下拉菜单列表中的内容并返回，长度为maxlen。<br>
	 *		返回的每个对象应该只有一列，作为匹配成功的补全列表的显示值。<br>
	 *		返回AutoComplete的实现类可以继承{@link AutoComplete_SingleImpl}或者{@link AutoComplete_MultiImpl}
	 */
	public ArrayList getDropDownList(String filter, int maxlen);

	/**
	 * 返回node参数对应的数据中fieldid对应字段的值，该字段在server端会和Div（输入框）绑定在一起。<br>
	 * getDropDownList返回的数据可以把node认为是1维数组，fieldids为名称（按顺序）。<br>
	 *
	 * @param rowdata 返回数据中的每一行
	 * @param fieldid 字段名称，取自getFieldids返回的数据
	 * @return 该字段的值
	 */
	public String getFieldValue(Object rowdata, String fieldid);

	/**
	 * 自动补全数据包含的字段名称
	 */
	public String[] getFieldids();
}
