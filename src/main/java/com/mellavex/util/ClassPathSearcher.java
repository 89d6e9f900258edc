/*
 * Resolves a classpath* pattern across every classpath root and keeps readable matches that are
 * not directories, in the order found.
 */
package com.mellavex.util;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 在整个classpath（包括所有jar）中查找符合ant风格模式的资源文件
 */
public final class ClassPathSearcher {
	private ClassPathSearcher() {
	}

	/**
	 * 查找资源，如/config/menu/menu_config_*.xml，只返回文件，不返回目录
	 */
	public static Set<URL> findResources(String pattern) throws IOException {
		// Class loader resource names have no leading slash, so /config/a_*.xml is searched as
		// config/a_*.xml.
		String p = pattern.replace('\\', '/');
		while (p.startsWith("/"))
			p = p.substring(1);
		Resource[] rs = new PathMatchingResourcePatternResolver().getResources("classpath*:" + p);
		Set<URL> result = new LinkedHashSet<URL>();
		for (Resource r : rs) {
			URL url = r.getURL();
			// Directory URLs end with /, and that is how directories are dropped.
			if (!url.getPath().endsWith("/") && r.isReadable())
				result.add(url);
		}
		return result;
	}
}
