/*
 * Stores named values in a HashMap created on the first setContext, so before that getContext and
 * getNames return null. clone and cloneTo copy the map's entries, while the value objects
 * themselves are shared.
 */
package com.mellavex.eweb.util;

import com.mellavex.annotation.ThreadSafely;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 参数上下文,作为接口ParamContext 默认的具体实现
 * 值一定要可序列化,考虑到钝化激活的场合.
 * 
 */
@ThreadSafely(false)
public class AbsParamContext implements ParamContext, Cloneable {

	private static final long serialVersionUID = -4630746936463552738L;

	protected Map<String, Object> params;

	/**
	 * 设定参数
	 * 
	 * @param name
	 * @param value
	 */
	public Object setContext(String name, Object value) {
		if (params == null)
			params = new HashMap<String, Object>();
		// Returns the previous value for the name, or null if there was none.
		return params.put(name, value);
	}

	/**
	 * 取得参数
	 * 
	 * @param name
	 * @return
	 */
	public <T> T getContext(String name, Class<T> clazz) {
		// The class argument is never checked against the value; a mismatch surfaces as a
		// ClassCastException where the caller uses the result.
		return (T) getContext(name);
	}

	/**
	 * 取得参数
	 * 
	 * @param name
	 * @return
	 */
	public Object getContext(String name) {
		return params == null ? null : params.get(name);
	}

	/**
	 * 取得所有参数名集合
	 * 
	 * @return
	 */
	public Collection<String> getNames() {
		// Returns the map's live key set, so removing a name from it removes the entry.
		return params == null ? null : params.keySet();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		AbsParamContext ctx = (AbsParamContext) super.clone();
		// super.clone copies the map reference, so a new HashMap keeps the two contexts from
		// sharing one map.
		if (params != null)
			ctx.params = new HashMap<String, Object>(params);
		return ctx;
	}

	/**
	 * Merges into ctx: names in both take this context's value, names only in ctx stay, and
	 * nothing happens when this context has no map.
	 */
	public void cloneTo(AbsParamContext ctx) {
		if (this.params != null) {
			if (ctx.params == null)
				ctx.params = new HashMap<String, Object>();
			// 直接set对象过去是否可以? 安全性?
			ctx.params.putAll(this.params);
		}
	}

}
