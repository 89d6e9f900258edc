/*
 * Contract for a template body processor that FTLTag looks up from a request attribute and runs
 * with the directive's full arguments.
 */
package com.mellavex.eweb.webinit.freemarker.tag;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.Map;

/**
 * <p>Title: FTLProcessor.java</p>
 *
 * <p>Description: freemarker 标签解析器，接口</p>
 * 
 */
public interface FTLProcessor {

	/**
	 * Same arguments as TemplateDirectiveModel.execute, so FTLTag passes its own call on
	 * unchanged.
	 */
	void execute(Environment env, Map params, TemplateModel[] loopVars,
            TemplateDirectiveBody body)
    throws TemplateException, IOException;
	
}
