/*
 * Jackson helpers sharing one static ObjectMapper; it is never reconfigured after creation, so
 * concurrent reads and writes can share it.
 */
package com.mellavex.util;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * 基于jackson的json工具
 */
public final class JsonUtils {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonUtils() {
	}

	public static ObjectNode createObj() {
		return MAPPER.createObjectNode();
	}

	/**
	 * 解析json文本（对象、数组或简单值），不是完整的json时抛出异常
	 */
	public static JSONObject readObj(String json) throws IOException {
		JsonParser p = MAPPER.getFactory().createParser(json);
		try {
			JsonNode node = MAPPER.readTree(p);
			// readTree reads only the first value, so checking that nextToken is null rejects
			// trailing content, e.g. {} {} fails; empty input gives null or a missing node and
			// fails too.
			if (node == null || node.isMissingNode() || p.nextToken() != null)
				throw new JsonParseException(p, "not a json text");
			return new JSONObject(node);
		} finally {
			p.close();
		}
	}

	public static String toJSONString(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			// Serialization errors are rethrown unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
