/*
 * Contract that maps a resource path to the path that should replace it.
 */
package com.mellavex.eweb;

public interface OverwriteResourceLoader {
	/**
	 * 原始名称为Request URI的去掉context-root
	 */
	String getOverwritePath(String originPath);
	
}
