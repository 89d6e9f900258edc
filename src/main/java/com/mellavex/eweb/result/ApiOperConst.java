package com.mellavex.eweb.result;

/**
 * api接口的操作类型。
 * 接口的操作类型恒定在：新增（1）和编辑（2）范围内。
 */
public class ApiOperConst {

	/**
	 * 操作类型标识：新增
	 */
	public static final int OPER_ADD = 1;

	/**
	 * 操作类型标识：编辑
	 */
	public static final int OPER_EDIT = 2;
}
