/*
 * Spring bean that is itself a HashMap from template variable name to FreeMarker static class
 * model. After injection it reads config/freemarker/freemarkerstatic.properties from the
 * classpath, where each key is a variable name and each value a fully qualified class name, and
 * stores the BeansWrapper static model for that class under the key. EuiFreeMarkerConfig hands
 * this map to the view resolver, so templates can call static methods directly.
 */
package com.mellavex.eweb.webinit.freemarker;

import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.i18n.I18N;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.TemplateHashModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Component;

/**
 * <p>Title: FreemarkerStaticModels.java</p>
 *
 * <p>
 * Description: freemarker 中配置的静态模型
 * </p>
 * 
 */
@Component
public class FreemarkerStaticModels extends HashMap<Object, Object> implements InitializingBean{

	private static final long serialVersionUID = -6356111631463159267L;
	
	private static final Logger log = LoggerFactory.getLogger(FreemarkerStaticModels.class);
	
	private static final String DEFAULT_FILE_PATH = "config/freemarker/freemarkerstatic.properties";
	
	/**
	 * <p>加载 freemarker 静态模型的配置文件</p>
	 * 
	 * @return 配置内容，加载失败时返回空的 Properties
	 */
	private Properties loadProperties() {
		try {
			// Reads every classpath resource with this name into one Properties; an IOException is
			// only logged and falls through to the empty Properties below.
			return PropertiesLoaderUtils.loadAllProperties(DEFAULT_FILE_PATH);
		} catch (IOException e) {		
			//加载失败只作为警告，不抛出异常
			log.warn(I18N.getString(
					"com.mellavex.eweb.freemarker.freemarkerstaticmodels.readconfigfail",
                    "从{0}加载配置文件出现异常：{1}",
                    new Object[] { DEFAULT_FILE_PATH,
                            ExceptionUtils.getFullStackTrace(e) }));
		}
		
		return new Properties();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// 获取配置文件
		Properties staticModels = loadProperties();
		// An empty or unreadable file leaves the map empty, so templates simply get no static
		// models.
		if(MapUtils.isNotEmpty(staticModels)) {
			Set<Object> keys = staticModels.keySet();
			for (Object key : keys) {
				// A line Math=java.lang.Math stores the model under "Math", letting a template
				// write ${Math.max(1, 2)}; a class that cannot be resolved stores null under its
				// key.
				put(key, useStaticClass((String)staticModels.get(key)));
			}
		}
		
	}
	
	/**
	 * <p>为 freemarker 创建静态类</p>
	 * 
	 * @param className 类的全名
	 * @return 静态类模型，出错时返回 null
	 */
	private static TemplateHashModel useStaticClass(String className){
		try {
			BeansWrapper wrapper = BeansWrapper.getDefaultInstance();
			TemplateHashModel staticModels = wrapper.getStaticModels();
			// Uses the shared default BeansWrapper; any exception, such as a failed class lookup,
			// goes to ExceptionHandler and null is returned.
			return (TemplateHashModel) staticModels.get (className);
		}catch (Exception e){
			ExceptionHandler.handleException(e);
		}
		
		return null;
	}

}
