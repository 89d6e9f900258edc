/*
 * Holds one companion menu entry from a module config: updateOtherConfig searches the overwrite
 * path first and uses the default path when that finds nothing.
 */
package com.mellavex.eweb.menu;

public class OtherConfigMenus {

	private String defaultpath = null;
	private String overwritepath = null;

	public String getDefaultpath() {
		return defaultpath;
	}

	public void setDefaultpath(String defaultpath) {
		this.defaultpath = defaultpath;
	}

	public String getOverwritepath() {
		return overwritepath;
	}

	public void setOverwritepath(String overwritepath) {
		this.overwritepath = overwritepath;
	}
}
