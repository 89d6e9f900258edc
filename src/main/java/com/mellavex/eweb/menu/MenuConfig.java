/*
 * Mutable holder for a menu module's settings: module name, version, menu path, a VFS root, the
 * names of menus to modify, and other menu configurations. All fields start null, and the
 * accessors store and return the given arrays as they are, without copying them.
 */
package com.mellavex.eweb.menu;

public class MenuConfig {

	private String modulename = null;
	private String version = null;
	private String menupath = null;
	private String vfsroot = null;
	private String[] modifymenus = null;

	private OtherConfigMenus[] others = null;

	public OtherConfigMenus[] getOthers() {
		return others;
	}

	public void setOthers(OtherConfigMenus[] others) {
		this.others = others;
	}

	public String getModulename() {
		return modulename;
	}

	public void setModulename(String modulename) {
		this.modulename = modulename;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMenupath() {
		return menupath;
	}

	public void setMenupath(String menupath) {
		this.menupath = menupath;
	}

	public String getVfsroot() {
		return vfsroot;
	}

	public void setVfsroot(String vfsroot) {
		this.vfsroot = vfsroot;
	}

	/**
	 * The accessor names use ModifyMenus while the field is modifymenus, so bean property binding
	 * sees a property named modifyMenus.
	 */
	public String[] getModifyMenus() {
		return modifymenus;
	}

	public void setModifyMenus(String[] menus) {
		this.modifymenus = menus;
	}

}
