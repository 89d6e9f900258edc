/*
 * Adds nothing to Properties except a fixed serialVersionUID, so any code expecting Properties can
 * take it.
 */
package com.mellavex.util;

import java.util.Properties;

/**
 * 轻量的属性表
 */
public class MiniProperties extends Properties {
	private static final long serialVersionUID = -6519424815426407521L;
}
