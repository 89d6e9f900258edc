/*
 * Mutable bean for one theme entry: name, caption, caption key, image and a name-to-URL map, all
 * null until set.
 */
package com.mellavex.eweb.themes;

import java.util.Map;

/**
 * 主题配置文件中的一个主题
 */
public class Theme {
	private String name = null;
	private String caption = null;
	/**
	 * Stored alongside caption; nothing here chooses between the two.
	 */
	private String captionKey = null;
	private String image = null;
	/**
	 * The map is stored and returned by reference, with no copy.
	 */
	private Map<String, String> urlmap = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getCaptionKey() {
		return captionKey;
	}

	public void setCaptionKey(String captionKey) {
		this.captionKey = captionKey;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * 主题的url配置，名称-url
	 */
	public Map<String, String> getUrlmap() {
		return urlmap;
	}

	public void setUrlmap(Map<String, String> urlmap) {
		this.urlmap = urlmap;
	}
}
