/*
 * Supplies URL-matching regexes and forward-path prefixes as string arrays.
 */
package com.mellavex.eweb;

public interface ResourcePathRegex {
	
	/**
     * 判断URL是否与当前Controller children相匹配的正则表达式
     */
	public String[] getRegex() ;
	
	/**
     * 所有路径转发需要增加的转发地址前缀
     */
	public String[] getPrefix() ;
}
