package com.mellavex.eweb.vfs;

import com.mellavex.vfs2.VfsOperator;

import org.springframework.stereotype.Component;

/**
 * 登录服务的替身：登录不属于本项目，这里没有人能登录，isLogined()总是false。
 * 放在com.mellavex.eweb.vfs包中，以便web上下文扫描com.mellavex时注册为VfsOperator。
 */
@Component
public class VfsOperatorStub implements VfsOperator {
	@Override
	public boolean isLogined() {
		return false;
	}
}
