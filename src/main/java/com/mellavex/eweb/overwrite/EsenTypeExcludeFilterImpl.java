/*
 * Loads fully qualified class names from every config/typefilter.properties on the class path and
 * reports a class as matching when its name is among them. Spring's component scanning then leaves
 * the matched classes out. The constructor fills the set once, and match only looks names up in
 * it.
 */
package com.mellavex.eweb.overwrite;

import com.mellavex.util.StrFunc;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.TypeExcludeFilter;
import org.springframework.core.io.UrlResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * 实现了一个TypeExcludeFilter的子类，从类路径下所有的配置文件typefilter.properties中读取typefilter配置，
 * 并将typefilter配置下的所有类当做满足要求而过滤掉
 */
public class EsenTypeExcludeFilterImpl extends TypeExcludeFilter {
    private static final Logger log = LoggerFactory.getLogger(EsenTypeExcludeFilterImpl.class);
    private static final String TYPEFILTERPATH = "config/typefilter.properties";
    /**
     * Filled only by the constructor and read by match. Names listed in more than one file, or
     * twice in one file, collapse into one entry.
     */
    private HashSet<String> typefilters = new HashSet<>();

    public EsenTypeExcludeFilterImpl() {
        try {
            Enumeration<URL> urls = ClassUtils.getDefaultClassLoader().getResources(TYPEFILTERPATH);
            while (urls.hasMoreElements()){
                URL url = urls.nextElement();
                Properties properties = PropertiesLoaderUtils.loadProperties(new UrlResource(url));
                String typefilter = properties.getProperty("typefilter");
                if(!StrFunc.isNull(typefilter)){
                    // A value such as "a.B,c.D" adds two names. Spring's comma splitting does not
                    // trim, so "a.B, c.D" stores " c.D" with its leading space, and that entry
                    // never matches a class name.
                    typefilters.addAll(Arrays.asList(StringUtils.commaDelimitedListToStringArray(typefilter)));
                }
            }
        }catch (Exception e){
            // A failure on any resource ends the whole loop. Names already read stay in the set,
            // and the files after it are skipped.
            log.warn("从{}加载配置文件出现异常：{}", TYPEFILTERPATH, ExceptionUtils.getFullStackTrace(e));
        }
    }

    @Override
        public boolean match(MetadataReader metadataReader,
                            MetadataReaderFactory metadataReaderFactory) throws IOException {
        String className = metadataReader.getClassMetadata().getClassName();
        // Only an exact, case-sensitive match on the fully qualified name counts. There are no
        // wildcards or package prefixes.
        if(typefilters.contains(className)){
                return true;
            }
            return  false;
    }
}
