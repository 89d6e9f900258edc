/*
 * Finishes FreeMarker setup once its dependencies are injected. afterPropertiesSet first gives the
 * view resolver the static class models collected by FreemarkerStaticModels, then registers every
 * TemplateDirectiveModel bean in the context as a shared variable named after its bean, so FTLTag
 * is usable as <@ftl> and MenuTag as <@menu>. Last, it reads every classpath copy of the settings
 * file, merges them key by key and applies the result to the singleton FreeMarker Configuration.
 * Failure while loading or applying settings is only logged as a warning, so startup continues
 * with FreeMarker's existing settings.
 */
package com.mellavex.eweb.webinit.freemarker;

import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import freemarker.template.TemplateDirectiveModel;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.freemarker.FreeMarkerAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.util.ClassUtils;
import org.springframework.web.servlet.view.freemarker.FreeMarkerViewResolver;

/**
 * <p>
 * Title: EuiFreeMarkerConfig.java
 * </p>
 * 
 * <p>
 * Description: freemarker 配置
 * </p>
 * 
 * <p>
 * 主要是向 {@link FreeMarkerViewResolver} 中设置共享模型，以及 {@link TemplateDirectiveModel}
 * </p>
 * 
 * 
 */
@Configuration
@ConditionalOnWebApplication
@AutoConfigureAfter({ FreeMarkerAutoConfiguration.class })
@PropertySource("classpath:freemarker.properties")
public class EuiFreeMarkerConfig implements InitializingBean {
	
	private static final Logger log = LoggerFactory.getLogger(EuiFreeMarkerConfig.class);

    /** freemarker 配置文件保存路径 */
    private static final String DEFAULT_FILE_PATH = "config/freemarker/freemarker-settings.properties";

    @Autowired
    private FreemarkerStaticModels freemarkerStaticModels;

    /** spring 的 ApplicationContext */
    @Autowired
    private ApplicationContext applicationContext;

    /** spring 的 freemarker 视图解析器 */
    @Autowired
    private FreeMarkerViewResolver viewResolver;

    @Autowired
    protected freemarker.template.Configuration configuration;//注入freemarker的配置,单例

    @Override
    public void afterPropertiesSet() throws Exception {

        //1. 向 freemarker 中设置静态类
        viewResolver.setAttributesMap((Map) freemarkerStaticModels);

        //2. 向 freemarker 中设置模板指令
        Map<String, TemplateDirectiveModel> tagsMap = applicationContext.getBeansOfType(
                TemplateDirectiveModel.class);

        //遍历 tagsMap 将 TAG 设置到 freemarker 的共享变量中
        Set<Map.Entry<String, TemplateDirectiveModel>> entries = tagsMap.entrySet();
        for (Map.Entry<String, TemplateDirectiveModel> entry : entries) {
            // A directive bean whose name matches an existing shared variable replaces it, since
            // setSharedVariable stores by name.
            configuration.setSharedVariable(entry.getKey(), entry.getValue());
        }
        // Runs after the directives are registered; a loading failure here leaves the static
        // models and directives in place.
        loadSettings();
    }

    /**
     * <p>
     * 向 freemarker 中设置配置信息 此配置在项目中的 ‘ freemarker-settings.properties ’ 文件中
     * </p>
     */
    private void loadSettings() {
        try {
            //支持重复加载多个properties文件中的同一个key的值
            Enumeration<URL> urls =
            		ClassUtils.getDefaultClassLoader().getResources(DEFAULT_FILE_PATH);
            // Holds the merged result across all resources; each file is first read into its own
            // prop so repeated keys can be joined instead of overwritten.
            Properties props = new Properties();
            while(urls.hasMoreElements()){
            	Properties prop = new Properties();
            	InputStream in = urls.nextElement().openStream();
                // The stream is closed even when load throws; the exception then leaves the loop
                // and no merged settings are applied.
                try {
                    prop.load(in);
                } finally {
                    IOUtils.closeQuietly(in);
                }
                Set<Object> keySet = prop.keySet();
                for (Object key : keySet) {
					// Values for the same key are joined with commas in the order the class loader
					// returns the resources: file one with auto_import=a and file two with
					// auto_import=b give "a,b", and a third file with c gives "a,b,c".
					if(props.containsKey(key)){
						String str = StrFunc.object2str(props.get(key));
						props.put(key, str + "," + StrFunc.object2str(prop.get(key)));
					}else{
						props.put(key, prop.get(key));
					}
				}
            }
            // Applied once after all files are merged; with no resource found the Properties are
            // empty and nothing changes.
            configuration.setSettings(props);
        } catch (Exception e) {
            //加载失败只打印警告日志，不影响项目继续运行
            log.warn(I18N.getString(
                    "com.mellavex.eweb.action.freemarker.euifreemarkerconfig.readconfigfail",
                    "从{0}加载配置文件出现异常：{1}",
                    new Object[] { DEFAULT_FILE_PATH,
                            ExceptionUtils.getFullStackTrace(e) }));
        }
    }
}
