/*
 * Two body-only endpoints: one echoes the v parameter, the other reports the locale from the
 * injected LocaleResolver, optionally after setting it from lang.
 */
package com.mellavex.eweb.testa;

import com.mellavex.util.i18n.LocaleContext;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.LocaleResolver;

@Controller("testaEchoController")
public class TestaEchoController {

	@Autowired
	private LocaleResolver localeResolver;

	/** 回显参数 v */
	@RequestMapping("/testa/echo")
	@ResponseBody
	public String echo(HttpServletRequest req) {
		// A missing v yields the text v:null, because string concatenation prints null literally.
		return "v:" + req.getParameter("v");
	}

	/** 返回会话的区域；有参数 lang 时先用解析器设置，再附上 LocaleContext 的区域 */
	@RequestMapping("/testa/locale")
	@ResponseBody
	public String locale(HttpServletRequest req, HttpServletResponse res) {
		String lang = req.getParameter("lang");
		if (lang == null) {
			return "locale:" + localeResolver.resolveLocale(req);
		}
		localeResolver.setLocale(req, res, new Locale(lang));
		// The resolver is asked again after setLocale, so the reply shows what it now holds. The
		// LocaleContext locale is appended after a comma so the two sources can be compared in one
		// response.
		return "locale:" + localeResolver.resolveLocale(req) + "," + LocaleContext.getLocaleContext().getLocale();
	}
}
