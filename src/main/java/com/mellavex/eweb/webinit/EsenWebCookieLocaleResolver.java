/*
 * Resolves the request locale once per HTTP session and keeps it in a session attribute. A new
 * session takes the locale from the "esen.user.lang" cookie if present, otherwise from I18N's
 * default. Each returned locale is mapped through I18N.getSupportLocale. setLocale writes the
 * cookie, the session attribute and the thread's LocaleContext together.
 */
package com.mellavex.eweb.webinit;

import com.mellavex.util.i18n.I18N;
import com.mellavex.util.i18n.LocaleContext;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.i18n.CookieLocaleResolver;
import org.springframework.web.util.WebUtils;

@Component(value = "localeResolver")
public class EsenWebCookieLocaleResolver extends CookieLocaleResolver
{

	/**
	 * Built from Class.toString(), so the key reads "class
	 * com.mellavex...EsenWebCookieLocaleResolver.SESSION".
	 */
	private static final String	LOCALE_SESSION_ATTRIBUTE_NAME	= EsenWebCookieLocaleResolver.class + ".SESSION";

	public EsenWebCookieLocaleResolver()
	{
		setCookieName("esen.user.lang");
		// 3 * 24 * 60 * 60 = 259200 seconds, so the cookie lasts three days.
		setCookieMaxAge(3 * 24 * 60 * 60);
	}

	@Override
	public Locale resolveLocale(HttpServletRequest request)
	{
		HttpSession session = request.getSession();
		// The session stores the raw, unmapped locale. After the first lookup, a later cookie
		// change has no effect until setLocale runs or a new session starts.
		Locale locale = (Locale) session.getAttribute(LOCALE_SESSION_ATTRIBUTE_NAME);
		if(locale == null){
			// 新会话先用cookie中保存的语言
			locale = WebUtils.getCookie(request, getCookieName()) != null ? super.resolveLocale(request) : I18N.getDefaultLocale();
			session.setAttribute(LOCALE_SESSION_ATTRIBUTE_NAME, locale);
		}
		
		// 计算后可能会不一样
		return I18N.getSupportLocale(locale, I18N.getDefaultLocale());
	}

	@Override
	public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale)
	{
		// 每次修改重新设置cookie
		super.setLocale(request, response, locale);
		HttpSession session = request.getSession();
		// Without this, resolveLocale would keep returning the old session value, because it reads
		// the cookie only when the attribute is null.
		session.setAttribute(LOCALE_SESSION_ATTRIBUTE_NAME, locale);
		LocaleContext.getLocaleContext().setLocale(locale);
	}

}
