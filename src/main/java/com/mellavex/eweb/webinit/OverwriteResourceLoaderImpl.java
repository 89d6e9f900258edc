/*
 * Indexes at startup the front-end files under classpath META-INF/resources/overwrite and answers
 * whether a path has an override. Page files (.ftl, .html, .jsp) are stored without their
 * extension, other files with it. getOverwritePath prefixes a known path with "/overwrite" and
 * returns null otherwise.
 */
package com.mellavex.eweb.webinit;

import com.mellavex.eweb.OverwriteResourceLoader;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.ClassPathSearcher;
import com.mellavex.util.FileFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Component;

@Component
public class OverwriteResourceLoaderImpl implements OverwriteResourceLoader {
	private static final Logger log = LoggerFactory.getLogger(OverwriteResourceLoaderImpl.class);
	private static final String[] PAGETYPES = new String[]{".ftl",".html",".jsp"};
	private static final String OVERWRITE_ROOT = "/overwrite";
	
	private Set<String> pages = new HashSet<String>();
	private Set<String> resources = new HashSet<String>();

	@PostConstruct
	public void load() throws IOException {
		// Search errors are only logged as warnings, so startup continues with whatever sets were
		// already filled.
		try {//查找出错时只记日志,不影响启动.
			String resPath = "/META-INF/resources/overwrite/";
			Set<URL> findResources = ClassPathSearcher.findResources(resPath + "**");
			if(findResources != null && !findResources.isEmpty()){
				String filename;//前台文件名.
				String fileExt;//前台文件扩展名.
				for (URL url : findResources) {
					UrlResource urlResource = new UrlResource(url);
					filename = urlResource.getFilename();
					fileExt = FileFunc.extractFileExt(filename);
					// Files without an extension are not indexed.
					if(StrFunc.isNull(fileExt)){
						continue;
					}
					//截取"/META-INF/resources/overwrite"后的路径.
					//页面文件:去除扩展名.
					String path = url.getPath();
					String filePath = FileFunc.excludeFileExt(path);
					//页面文件.
					if(ArrayFunc.find(PAGETYPES, fileExt)!=-1){
						// Keeps the slash before the relative path.
						// ".../META-INF/resources/overwrite/page/a.html" becomes "/page/a", with
						// the extension dropped.
						this.pages.add(filePath.substring(filePath.lastIndexOf(resPath)+resPath.length()-1));
					}
					//资源文件.
					else{
						// Resources keep their extension, so ".../overwrite/img/x.png" becomes
						// "/img/x.png".
						this.resources.add(path.substring(path.lastIndexOf(resPath)+resPath.length()-1));
					}
				}
			}
		} catch (Exception e) {
			log.warn(I18N.getString(
					"com.mellavex.eweb.web.overwriteresourceloaderimpl.foundsoureerror",
					"查找覆盖的前台资源文件出错"),e);
		}
	}
	
	@Override
	public String getOverwritePath(String src) {
		// src must use the stored form: a leading slash, and no extension for pages. A src of
		// "/page/a" yields "/overwrite/page/a".
		if(pages.contains(src) || resources.contains(src)){
			return OVERWRITE_ROOT + src;
		}
		
		return null;
	}
}
