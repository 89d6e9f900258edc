package com.mellavex.vfs2;

import com.mellavex.util.FileFunc;

import java.io.File;

/**
 * 保存在本机一个目录中的虚拟文件系统(vfs)。
 * vfs路径以该目录为根，"/root/x.xml"与"root/x.xml"是同一个文件，路径中的".."不会超出该目录。
 */
public class Vfs2 {
	private final File root;

	/**
	 * @param root 存放vfs文件的本地目录
	 */
	public Vfs2(File root) {
		this.root = root;
	}

	/**
	 * 取得vfs文件，文件不存在时也返回对象，可用exists()判断
	 * @param path vfs路径，如：/root/conf/a.xml
	 * @param op 操作者，本地目录实现的vfs不区分操作者
	 */
	public VfsFile2 getVfsFile(String path, VfsOperator op) {
		String p = FileFunc.cd_unixlike("/", path).substring(1);
		return new VfsFile2(p.length() == 0 ? root : new File(root, p));
	}
}
