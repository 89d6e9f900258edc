/*
 * Spring MVC endpoints under /eweb/i18n, chosen by the action parameter, that list the supported
 * languages, report the current locale with the resource version, and stream the gzipped browser
 * language file. getLang and loadLang both take the current locale from LocaleContext, and both
 * the version and the language bytes come from the WebResource singleton. loadLang answers 304
 * when the client's copy is under thirty minutes old, unless the x_force header is present.
 */
package com.mellavex.eweb.i18n;

import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.util.ArrayFunc;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.i18n.LocaleContext;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/eweb/i18n")
public class ActionI18N {

	// 支持的语言图标
	public static final String[] LANGICONS = { "&#xe350;", "&#xe350;", "&#xe0d1;" };

	// 获取支持的语言列表
	@RequestMapping(params = "action=getSupportLang")
	@ResponseBody
	public String getSupportLang(HttpServletRequest req, HttpServletResponse res) {
		JSONArray jsonArray = new JSONArray();
		Locale[] locales = I18N.getSupportLocales();
		for (Locale locale : locales) {
			String lang = locale.toString();
			// Each supported locale is looked up in LANGUAGE_CODES, and the one index it returns
			// picks both the caption and the icon.
			int index = ArrayFunc.find(I18N.LANGUAGE_CODES, lang);
			JSONObject obj = new JSONObject();
			obj.put("id", lang);
			obj.put("caption", I18N.LANGUAGE_NAMES[index]);
			obj.put("icon", LANGICONS[index]);
			jsonArray.put(obj);
		}
		return jsonArray.toString();
	}

	// 获取当前语言与版本号
	@RequestMapping(params = "action=getLang")
	@ResponseBody
	public String getLang(HttpServletRequest req, HttpServletResponse res) {
		LocaleContext ctx = LocaleContext.getLocaleContext();
		Locale curLocale = ctx.getLocale();
		JSONObject obj = new JSONObject();
		obj.put("lang", curLocale.toString());
		obj.put("i18nVersion", WebResource.getInstance().getVersion());
		return obj.toString();
	}

	@RequestMapping(params = "action=loadLang")
	protected void loadClientLanguage(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String force = req.getHeader("x_force");
        
        //未要求强制加载且客户端缓存仍有效时直接返回
        if (StrFunc.isNull(force) && useClientCache(res, req)) {
            return;
        }
        ServletFunc.resetResponse(res);
        // The headers declare gzip because getWebI18nFile returns gzip-compressed JSON bytes.
        res.setHeader("Content-Encoding", "gzip");
        res.setHeader("Content-Type", "text/plain;charset=UTF-8");
        if (!StrFunc.isNull(force)) {
    		// 强制更新，修改时间设为25小时前，保证一定会重新请求
        	long expires = System.currentTimeMillis() - 25 * 60 * 60 * 1000;
            res.setDateHeader("Last-Modified", expires);
        } else {
            // A current Last-Modified lets the next request send If-Modified-Since and get a 304
            // for the following thirty minutes.
            res.setDateHeader("Last-Modified", System.currentTimeMillis());
        }
        LocaleContext ctx = LocaleContext.getLocaleContext();
        Locale locale = ctx.getLocale();
        res.getOutputStream().write(WebResource.getInstance().getWebI18nFile(locale));
    }

    private boolean useClientCache(HttpServletResponse res, HttpServletRequest req) throws IOException {
        long modifiedtime = ServletFunc.getDateHeader(req, "if-modified-since");
        // Example: a date sent 10 minutes ago is inside the 1,800,000 ms window and yields 304; a
        // non-positive value, or one older than 30 minutes, falls through to a full reload.
        if (modifiedtime > 0 && System.currentTimeMillis() - modifiedtime < 30 * 60 * 1000) {
            // The response is reset and given the same headers as a full reply before the 304
            // status is set.
            ServletFunc.resetResponse(res);
            res.setHeader("Content-Encoding", "gzip");
            res.setHeader("Content-Type", "text/plain;charset=UTF-8");
            res.setStatus(HttpServletResponse.SC_NOT_MODIFIED);// 当参数If-Modified-Since 之后文件未修改过，返回 304
            return true;
        }
        return false;
    }

}
