package com.mellavex.eweb.util;

import java.io.Serializable;
import java.util.Collection;

/**
 * 参数上下文,作为上下文是一般都会实现,JAVA中包容的一些系统级对象可能不太方便调整,如使用的是map对象 要对上下文增加非map相关的处理，通过此接口扩展
 * 
 * 
 */
public interface ParamContext extends Serializable {

	/**
	 * 该名字对应的value转型为Class指定的类型并返回
	 * 
	 * @param name
	 * @param type
	 * @return
	 */
	public <T> T getContext(String name, Class<T> type);

	/**
	 * 取此名对应的参数
	 * 
	 * @param name
	 * @return
	 */
	public Object getContext(String name);

	/**
	 * 对指定名对应的上下文参数进行修改.
	 * 
	 * @param name
	 * @param value
	 */
	public Object setContext(String name, Object value);

	/**
	 * 取得所有参数名集合
	 * 
	 * @return
	 */
	public Collection<String> getNames();

}
