/*
 * Runs during Spring Boot startup. The constructor finds classpath files matching
 * /config/application-e*.properties and keeps each file's profile name, the part between
 * "application-" and ".properties". environmentPrepared then activates those profiles; the other
 * callbacks do nothing.
 */
package com.mellavex.eweb.web;

import com.mellavex.util.ClassPathSearcher;
import com.mellavex.util.i18n.I18N;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.io.UrlResource;

public class EsenRunListener implements SpringApplicationRunListener,Ordered{

	private static final Logger log = LoggerFactory.getLogger(EsenRunListener.class);
	
	private static final String FILEPATH = "/config/application-e*.properties";
	/**
	 * A set, so the same file name found in several places yields one profile.
	 */
	private Set<String> extPropFile = new HashSet<>();
	
	public EsenRunListener(SpringApplication application, String[] args) {
		try {			
			Set<URL> foundResources = ClassPathSearcher.findResources(FILEPATH);
			if(foundResources==null||foundResources.size()==0) {
				log.debug(I18N.getString("com.mellavex.eweb.web.esenrunlistener.nofound", "没有找到任何额外配置的applicaiton"));
				return;
			}
			for (URL res : foundResources) {
				UrlResource urlResource = new UrlResource(res);
				String name = urlResource.getFilename();
				// Example: "application-ebi.properties" gives the profile "ebi".
				extPropFile.add(name.substring("application-".length(),name.length()-".properties".length()));
				log.debug(I18N.getString("com.mellavex.eweb.web.esenrunlistener.foundpropfile", "找到额外配置application文件：{0}", new Object[]{res.getPath()}));
			}
		}catch(Exception ex) {
			log.warn(I18N.getString("com.mellavex.eweb.web.esenrunlistener.foundsoureerror", "查找额外配置的application文件出错"), ex);
		}
	}

	@Override
	public void starting() {		
	}

	@Override
	public void environmentPrepared(ConfigurableEnvironment environment) {
		// When no files were found, no profiles are added.
		if(extPropFile.isEmpty()) {
			return;
		}
		for(String ext:extPropFile) {
			environment.addActiveProfile(ext);
		}
	}

	@Override
	public void contextPrepared(ConfigurableApplicationContext context) {
		//do nothing
	}

	@Override
	public void contextLoaded(ConfigurableApplicationContext context) {
		//do nothing
	}

	public void started() {
		
	}

	@Override
	public void finished(ConfigurableApplicationContext context,
			Throwable exception) {
		//do nothing
	}

	@Override
	public int getOrder() {
		// A lower order value runs earlier, so -1 puts this listener before listeners with order 0
		// or higher.
		return -1;
	}
}
