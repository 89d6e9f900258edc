/*
 * Process-wide singleton that builds and caches, per locale, the gzipped JSON language file sent
 * to browsers, plus a random version string for client caching. getWebI18nFile groups resource
 * bundle keys by the part before their last dot into nested JSON objects. reloadI18nFile clears
 * the cache so the next request rebuilds it; both methods lock the instance, so building and
 * clearing never interleave.
 */
package com.mellavex.eweb.i18n;

import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StmFunc;
import com.mellavex.util.UNID;
import com.mellavex.util.i18n.I18N;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class WebResource {

    private static WebResource _instance = new WebResource();
    /**
     * Generated once per instance; reloadI18nFile clears the cached files but leaves this value
     * unchanged.
     */
    private String i18nVersion = UNID.randomID(); // 语言资源版本

    /**
     * Keyed by Locale.toString() and guarded by the instance lock.
     */
    private Map<String, byte[]> langFiles = new HashMap<String, byte[]>(); // 浏览器端用到的多语言资源

    public static WebResource getInstance() {
        return _instance;
    }

    /**
     * 返回语言资源的版本 <br>
     * 用于浏览器端多语言文件的缓存
     */
    public String getVersion() {
        return i18nVersion;
    }

    /**
     * 刷新浏览器端的多语言文件
     * 
     */
    public synchronized void reloadI18nFile() {
        langFiles.clear();
    }

    /**
     * 获取当前系统浏览器端需要的多语言文件<br>
     * 去掉key中com.esen、com.sanlink开头的配置，但保留.xml结尾的配置
     * 
     * @param locale
     */
    public synchronized byte[] getWebI18nFile(Locale locale) {
        String lang = locale.toString();// zh_CN
        byte[] cached = langFiles.get(lang);
        if (cached != null) {
            return cached;
        }
        try {
            ResourceBundle resource = I18N.getResourceBundles(locale);
            Enumeration<String> keys = resource.getKeys(); // General.Delete
            JSONObject result = new JSONObject();
            while (keys.hasMoreElements()) {
                String key = keys.nextElement(); // General.Delete
                //处理esen,sanlink下面的以外的，.分隔的级联key，以及.xml结尾的key
				if (!key.startsWith("com.mellavex")&& !key.startsWith("com.sanlink") || key.endsWith(".xml")) {
					int lastIndexOf = key.lastIndexOf(".");
					// Keys without a dot have no group and are left out of the file.
					if (lastIndexOf == -1) {
						continue;
					}
					//处理配置项名称存在 . 的情况
					String value = resource.getString(key);
					// Split at the last dot: "General.Delete" becomes group "General" with entry
					// "Delete", and "a.b.c" becomes group "a.b" with entry "c".
					String leftKey = key.substring(0, lastIndexOf);
					String rightKey = key.substring(lastIndexOf + 1);
					// optJSONObject returns null when the group is absent, so the first key of a
					// group creates its object.
					JSONObject jsonObj = result.optJSONObject(leftKey);
					if (jsonObj == null) {
						jsonObj = new JSONObject();
						jsonObj.put(rightKey, value);
						result.put(leftKey, jsonObj); // key - value
					} else {
						jsonObj.put(rightKey, value);
					}
				}
            }
            // The whole JSON is UTF-8 encoded, gzipped and cached, so later calls for this locale
            // return the stored bytes.
            langFiles.put(lang, StmFunc.gzipBytes(result.toString().getBytes("UTF-8")));
            return langFiles.get(lang);
        } catch (Exception e) {
            // Failures are passed on as runtime exceptions, and nothing is cached for the locale
            // when any step fails.
            ExceptionHandler.rethrowRuntimeException(e);
        }
        return null;
    }

}
