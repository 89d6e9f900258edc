package com.mellavex.eweb.webstate;

import java.util.Map;

public interface WebStateQuerier {
	
	/**
	 * Map key that queriers can use for a count entry in the map they return.
	 */
	public static final String KEY_COUNT="count";
	
	/**
	 * 获取WEB状态查询器的名称
	 * @return String
	 */
	public String getName();

	/**
	 * 获取状态
	 * @return Map  或为空
	 */
	public Map<String,Object> queryState();
}
