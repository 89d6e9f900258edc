/*
 * Loads security-filter settings once, when the bean is created. The stack-trace flag comes from
 * the Spring Environment. The enable switch, the sensitive-word regex and other properties come
 * from a properties resource, and per-URL parameter lists come from every matching JSON resource
 * on the classpath. Getters then expose the results. If the properties resource fails to load, the
 * JSON resources are skipped and the defaults remain: disabled, echo/exit pattern, empty maps.
 */
package com.mellavex.eweb.web;

import com.mellavex.util.FileFunc;
import com.mellavex.util.StmFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.ClassUtils;

/**
 * 
 * 安全过滤配置
 *
 */
@Configuration
public class SecurityFilterConfig {
	/**
	 * XSS脚本模式（不区分大小写，且跨行匹配）
	 */
	public static final Pattern SCRIPT_XSS = Pattern.compile(".*?<[A-Za-z].*?|.*?[A-Za-z]>.*?", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	/*
	 * 敏感词列表
	 */
	private Pattern sensitive_words_pattern = Pattern.compile(".*?(echo|exit).*?",Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
	private static final Logger log = LoggerFactory.getLogger(SecurityFilterConfig.class);
	private static final String SECURITY_INIT = "/config/securityfilter/securityinit.properties";
	/**
	 * Unlike SECURITY_INIT, this name has no leading slash, as ClassLoader.getResources expects.
	 */
	private static final String SECURITY_FILTER = "config/securityfilter/securityfilter.json";
	
	/**
	 * Maps a URL path, always starting with "/", to the raw params string from the JSON. A URL
	 * listed again, in the same file or a later one, replaces the earlier entry.
	 */
	private Map<String,String> securityfilterMap = new HashMap<String,String>();
	private Map<String,String> props = new HashMap<String,String>();
	/*
	 * 是否启用安全防护功能
	 */
	private boolean enable = false;
	
	@Autowired
	private Environment env;
	
	/**
	 * 是否输出错误堆栈，默认true
	 */
	private boolean includeStacktrace = true;
	
	@PostConstruct
	public void init(){
		try{
			String stack = env.getProperty("server.error.includeStacktrace");
			// Stack traces are turned off only when the property equals "never", ignoring case.
			this.includeStacktrace = !(StrFunc.compareStrIgnoreCase("never", stack));
			if(!this.includeStacktrace){
				log.warn(I18N.getString("com.mellavex.eweb.web.securityfilterconfig.notincludestack", "配置了前台不打印堆栈的属性,server.error.includeStacktrace:{0}",new Object[]{stack}));
			}
			InputStream in = FileFunc.getResourceOverwrite(SECURITY_INIT);
			try{
				Properties prop = new Properties();
				prop.load(in);
				Enumeration<Object> keys = prop.keys();
				while(keys.hasMoreElements()){
					String key = (String) keys.nextElement();
					String value = prop.getProperty(key);
					if(StrFunc.compareStr(key,"enable")){
						this.enable = StrFunc.parseBoolean(prop.getProperty(key),false);
					}else if(StrFunc.compareStr(key,"sensitive_words")){
						String words = prop.getProperty("sensitive_words");
						if(!StrFunc.isNull(words)){
							// The words are used as regex text, so alternatives separated by |
							// work. For example, "drop|exec" gives .*?(drop|exec).*?, which
							// matches any input containing either word.
							sensitive_words_pattern = Pattern.compile(".*?("+words+").*?", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
						}
					}else{
						// Every key other than enable and sensitive_words is kept for getProp.
						props.put(key,value);
					}
				}
			}catch(IOException e){
				log.warn(I18N.getString("com.mellavex.eweb.web.securityfilterconfig.loadsecurityinitfail", "从[{0}]加载安全初始化配置文件出现错误,异常如下：",new Object[]{SECURITY_INIT}),e);
				// Returning here skips the JSON filter files, so securityfilterMap stays empty.
				return;
			}finally{
        		IOUtils.closeQuietly(in);
        	}
			
			// Every resource with this name is read, across all jars and directories on the
			// classpath.
			Enumeration<URL> urls = ClassUtils.getDefaultClassLoader().getResources(SECURITY_FILTER);
			while(urls.hasMoreElements()){
				URL url = urls.nextElement();
				InputStream inputStream = url.openStream();
				try{
					String jsonArr = StmFunc.readString(inputStream, "UTF-8");
					JSONArray arr = new JSONArray(jsonArr);
					for(int x=0,len=arr.length();x<len;x++){
						JSONObject jsonObject = arr.getJSONObject(x);
						String uri = jsonObject.optString("url");
						uri = StrFunc.ensureStartWith(uri, "/");
						String params = jsonObject.optString("params");
						securityfilterMap.put(uri, params);
					}
				}catch(Exception e){
					log.warn(I18N.getString("com.mellavex.eweb.web.securityfilterconfig.parsejsonfail", "从[{0}]加载安全过滤配置文件出现错误,异常如下：",new Object[]{url.getPath()}),e);
					continue;
				}finally{
	        		IOUtils.closeQuietly(inputStream);
	        	}
			}
		}catch(Exception e){
			log.warn(I18N.getString("com.mellavex.eweb.web.securityfilterconfig.loadsecurityfilterconfigfail", "从[{0}]加载安全过滤配置文件出现错误,异常如下：",new Object[]{SECURITY_FILTER}),e);
		}
	}
	
	public boolean isEnable() {
		return enable;
	}
	
	public boolean isIncludeStacktrace(){
		return includeStacktrace;
	}

	public Pattern getSensitiveWordsPattern() {
		return sensitive_words_pattern;
	}

	public String getProp(String key) {
		return props.get(key);
	}

	/**
	 * The key must include the leading slash added while loading, for example "/login".
	 */
	public String getSecurityfilterParams(String url) {
		return securityfilterMap.get(url);
	}
}
