/*
 * Read-only wrapper around a Jackson JsonNode, created only from within this package.
 */
package com.mellavex.util;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 对jackson的JsonNode的简单包装
 */
public class JSONObject {
	private final JsonNode node;

	JSONObject(JsonNode node) {
		this.node = node;
	}

	public JsonNode getNode() {
		return node;
	}

	/**
	 * 取属性的文本值，不存在或为null时返回null
	 */
	public String getString(String field) {
		JsonNode n = node.get(field);
		if (n == null || n.isNull())
			return null;
		// Scalars give their text, e.g. 5 gives 5; objects and arrays give their JSON text, e.g.
		// {"a":1}.
		return n.isValueNode() ? n.asText() : n.toString();
	}
}
