/*
 * Creates empty temporary files and directories in the java.io.tmpdir directory through NIO's
 * Files, via one shared instance. Nothing created is deleted by this code, so callers must remove
 * what they create.
 */
package com.mellavex.util.tmpfile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 在系统临时目录（java.io.tmpdir）下创建临时文件和目录
 */
public class DefaultTempFileFactory {
	private static final DefaultTempFileFactory INSTANCE = new DefaultTempFileFactory();

	private DefaultTempFileFactory() {
	}

	public static DefaultTempFileFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * 创建一个新的空文件
	 */
	public File createTempFile(String prefix) throws IOException {
		// A null suffix makes Files use ".tmp"; the name is the prefix followed by random
		// characters.
		return Files.createTempFile(prefix, null).toFile();
	}

	/**
	 * 创建一个新的空目录
	 */
	public File createTempDir(String prefix) throws IOException {
		return Files.createTempDirectory(prefix).toFile();
	}
}
