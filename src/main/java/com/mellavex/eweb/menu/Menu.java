/*
 * Serializable bean holding a menu's script and content strings, both null until set, with no
 * validation.
 */
package com.mellavex.eweb.menu;

import java.io.Serializable;

/**
 * 从菜单文件加载的菜单：菜单的脚本和内容
 */
public class Menu implements Serializable {
	private static final long serialVersionUID = 3206917408465301826L;

	private String script = null;
	private String content = null;

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
