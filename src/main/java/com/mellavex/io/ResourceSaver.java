/*
 * Single-method contract: store obj under id with a content type and return its access address.
 */
package com.mellavex.io;

/**
 * 保存资源供下载，返回资源的访问地址
 */
public interface ResourceSaver {

	String saveObj(String id, Object obj, String contentType);
}
