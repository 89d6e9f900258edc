package com.mellavex.vfs2;

/**
 * 访问vfs的操作者，vfs据此判断访问者的身份
 */
public interface VfsOperator {
	/**
	 * 操作者是否已登录
	 */
	boolean isLogined();
}
