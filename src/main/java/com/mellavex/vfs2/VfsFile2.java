/*
 * Represents one entry of a virtual file system as a thin wrapper over a local File, which it only
 * receives from code in its own package. Queries pass straight to File; ensureExists creates
 * missing parents and the entry; streams open the file directly and belong to the caller; the XML
 * methods open, parse or write, and close the stream themselves through XmlFunc.
 */
package com.mellavex.vfs2;

import com.mellavex.util.XmlFunc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.w3c.dom.Document;

/**
 * vfs中的一个文件或目录，对应本地目录中的一个文件
 */
public class VfsFile2 {
	private final File file;

	VfsFile2(File file) {
		this.file = file;
	}

	public String getName() {
		return file.getName();
	}

	public boolean exists() {
		return file.exists();
	}

	public boolean isFile() {
		return file.isFile();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	/**
	 * 文件的字节数
	 */
	public long length() {
		return file.length();
	}

	/**
	 * 最后修改时间，毫秒
	 */
	public long lastModified() {
		return file.lastModified();
	}

	/**
	 * 确保文件或目录存在，不存在时连同上级目录一起创建，文件创建为空文件
	 * @param asDirectory true创建目录，false创建文件
	 */
	public void ensureExists(boolean asDirectory) {
		if (file.exists())
			return;
		try {
			File dir = asDirectory ? file : file.getParentFile();
			// The second isDirectory check covers another thread or process creating the directory
			// between the first check and mkdirs.
			if (dir != null && !dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
				throw new IOException("cannot create directory " + dir);
			// createNewFile returns false when the file already exists, so this throws only when
			// no regular file is there afterwards.
			if (!asDirectory && !file.createNewFile() && !file.isFile())
				throw new IOException("cannot create file " + file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	/**
	 * 写入的内容替换文件原有的内容
	 */
	public OutputStream getOutputStream() throws IOException {
		// Opening truncates an existing file immediately, even before anything is written.
		return new FileOutputStream(file);
	}

	/**
	 * 目录下的文件和子目录，不是目录时返回null
	 */
	public VfsFile2[] listFiles() {
		File[] fs = file.listFiles();
		// File.listFiles returns null for a non-directory or on an I/O error, and that null is
		// passed through.
		if (fs == null)
			return null;
		VfsFile2[] r = new VfsFile2[fs.length];
		for (int i = 0; i < fs.length; i++) {
			r[i] = new VfsFile2(fs[i]);
		}
		return r;
	}

	/**
	 * 将文件内容解析为xml文档
	 */
	public Document getAsXml() {
		try {
			InputStream in = getInputStream();
			try {
				return XmlFunc.getDocument(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure, I/O or parsing, is rethrown unchecked with the file path prepended to
			// the message.
			throw new IllegalStateException(file.getPath() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * 将xml文档按缩进格式保存到文件，替换原有内容
	 */
	public void saveAsXml(Document doc, String encoding) throws Exception {
		OutputStream out = getOutputStream();
		try {
			XmlFunc.saveDocument(doc, out, encoding);
		} finally {
			// The stream is closed even when saving throws, but the file was already truncated
			// when it was opened.
			out.close();
		}
	}
}
