/*
 * FreeMarker directive, registered under the bean name "ftl", that hands the rendering of its call
 * to an FTLProcessor stored as an attribute of the current request.
 */
package com.mellavex.eweb.webinit.freemarker.tag;

import com.mellavex.eweb.util.ServletFunc;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 从请求属性中按 name 参数取出 {@link FTLProcessor} 并执行
 */
@Component("ftl")
@Lazy(false)
public class FTLTag implements TemplateDirectiveModel {

	@SuppressWarnings({ "rawtypes" })
    @Override
    public void execute(Environment env, Map params, TemplateModel[] loopVars,
                        TemplateDirectiveBody body) throws TemplateException, IOException {

		HttpServletRequest req = ServletFunc.getRequest();

		TemplateModel name = (TemplateModel) params.get("name");
		// <@ftl name="grid"/> reads request attribute "grid"; the name parameter must be present
		// and the attribute must hold an FTLProcessor placed there earlier in the request.
		FTLProcessor processor = (FTLProcessor) req.getAttribute(name.toString());

		// Environment, parameters, loop variables and body are all passed on, so the processor
		// writes output exactly as a directive would.
		processor.execute(env, params, loopVars, body);
	}

}
