/*
 * FreeMarker directive, registered under the bean name "menu", that writes a menu into the page as
 * JavaScript. Its MenuMgr comes from refreshContext, so execute works only after a context refresh
 * has supplied it. For each call it resolves the module's menu config, builds the menu's VFS path
 * for the current locale, loads the menu, writes the menu's own script if present and then a
 * statement that assigns the menu content to a JavaScript variable.
 */
package com.mellavex.eweb.webinit.freemarker.tag;

import com.mellavex.eweb.menu.Menu;
import com.mellavex.eweb.menu.MenuConfig;
import com.mellavex.eweb.menu.MenuFuncs;
import com.mellavex.eweb.menu.MenuMgr;
import com.mellavex.eweb.webinit.RefreshApplicationContextEvent;
import com.mellavex.util.i18n.LocaleContext;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * <p>Title: MenuTag.java</p>
 *
 * <p>
 * Description: 在模板中显示菜单的指令, 模块通常设置成"es",这中情况下可以不设置module,直接使用默认值
 * </p>
 * 
 */
@Component("menu")
@Lazy(false)
public class MenuTag implements TemplateDirectiveModel, RefreshApplicationContextEvent {
	
	public static final String PARAM_PATH = "path";
    public static final String PARAM_MODULE = "module";
    public static final String PARAM_MENUSTRVAR = "jsvar";
    public static final String DEFAULT_MENUVAR = "menuxml";
    //默认模块为主系统模块
    private static final String DEFAULTMODULE= "es";
    
    private MenuMgr menuMgr;
    
    private MenuMgr getMenuMgr(){
    	return menuMgr;
    }
    
	@SuppressWarnings({ "rawtypes" })
	@Override
	public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
            throws TemplateException, IOException {
		TemplateModel path=(TemplateModel) params.get(PARAM_PATH);
		// Without a path parameter the directive writes nothing at all.
		if(path==null){
			return;
		}
		TemplateModel moduleParam=(TemplateModel) params.get(PARAM_MODULE);
		TemplateModel menuvarParam = (TemplateModel) params.get(PARAM_MENUSTRVAR);
		
		// <@menu path="main"/> uses module "es" and variable "menuxml"; adding module="x" and
		// jsvar="m" changes both.
		String module = moduleParam==null?DEFAULTMODULE:moduleParam.toString();   
        String menuvar = menuvarParam==null?DEFAULT_MENUVAR:menuvarParam.toString();   
		
        MenuMgr menumgr = getMenuMgr();
        MenuConfig config = menumgr.getMenuConfig(module, true);
        // The path is taken relative to the module's VFS root, then turned into the
        // locale-specific path before loading.
        String menupath = MenuFuncs.joinMenuName(config.getVfsroot(), path.toString());
	    //按当前 locale 取得菜单的 vfs 路径
		String menuvfspath = menumgr.getMenuVfsPath(menupath, LocaleContext.getLocaleContext().getLocale());
		Menu menu = menumgr.getMenuFromVfs(menuvfspath);
		env.setOutputEncoding("utf-8");
		if(menu.getScript() != null){
			env.getOut().write(menu.getScript());
		}
		// JSONObject.quote escapes quotes, backslashes and control characters, so menu content
		// such as a"b becomes the literal "a\"b" and the output reads var menuxml = "a\"b";.
		String var = "var "+menuvar+" = "+JSONObject.quote(menu.getContent())+";\r\n";
		env.getOut().write(var);
	}

	@Override
	public void refreshContext(ApplicationContext context) {
		
		this.menuMgr = context.getBean(MenuMgr.class);
		
	}
}
