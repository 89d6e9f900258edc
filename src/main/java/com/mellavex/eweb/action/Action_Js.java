/*
 * Base for actions that answer with script or data. execute sets a UTF-8 plain-text type and
 * no-cache headers, marks the result ok and calls jsexecute. By default jsexecute dispatches on
 * the action parameter to a subclass method named action_<name>. That method receives the request,
 * response or ClientResult by parameter type, and its return value is serialized as XML or JSON
 * into the ClientResult. Exceptions become result errors, and the finally block writes the result
 * and then releases the ClientResult instance.
 */
package com.mellavex.eweb.action;

import com.mellavex.eweb.ClientResult;
import com.mellavex.exception.BusinessLogicException;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * 这是一个能输出Javascript的Action基类，在execute()内会写入MIME文件头，并捕捉处理异常，子类实现其{@link #jsexecute(HttpServletRequest, HttpServletResponse, ClientResult)}
 * 可以通过{@link ClientResult#getWriter()} 或是 {@link ClientResult#getOutputStream()}来输出使用JavaScript。
 */
public abstract class Action_Js extends Action {

	protected static final Logger log = LoggerFactory.getLogger(Action_Js.class);

	public static void setNoCache(HttpServletResponse res) {
		res.setHeader("Pragma", "No-cache");
		res.setHeader("Cache-Control", "No-cache");
		res.setDateHeader("Expires", 0);
	}
	
	//注册的子语句
	private Map subActions=new HashMap();
	/**
	 * 一个标准的Action<br>
	 * 处理action="XXXX"的请求，将action值转小写，查找action_xxxx方法，根据参数类型来讲其传入，并将执行结果放入返回值放入客户端<br>
	 * 支持的返回类型包括:String,JSONOBJECT,JSONARRAY和Document,Map,
	 * 参数类型包括：HttpServletRequest, HttpServletResponse, ClientResult<br>
	 * 这里扩展了action handler对method的查找方式，处理不区分大小写的用户请求。相对于struts，为了满足下面要求，进行了一些简单定制：<br>
	 * 1.action handler获得continueNo等请求参数 <br>
	 * 2.能够通过url的配置区别对待action handler(减少action handler访问权限控制) <br>
	 * 3.对于同一个组件的多个action handler能够归到一起管理 <br>
	 * 预想一个网址 http://server:port/context/action.do?action=xxxxx&&param1=...参数%&param2=...
	 * 我们要实现：<br>
	 * 1.查找xxxxx相应的实现，准备就绪后参数param1,param2传入并执行，根据第二部内容注册xxxx --> implementation[method]>方法。<br>
	 * 2.在URL请求信息中获取参数，包括XXXX。 <br>
	 * 3.更细粒度的安全控制管理。 <br>
	 * 
	 */
	public Action_Js() {
		// getDeclaredMethods sees only methods declared by the concrete subclass, so inherited
		// action_ methods are not registered. The key is the name after the seven-character
		// prefix, lowercased, so action_SaveData is stored as savedata. Methods differing only in
		// case, or overloads, share one key, and the last one seen wins.
		Method[] methods=getClass().getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method=methods[i];
			String name=method.getName();
			if(name.startsWith("action_")){
				//注册方法
				subActions.put(name.substring(7).toLowerCase(),method);
				
				method.setAccessible(true);
			}
		}
	}
	public String execute(HttpServletRequest req, HttpServletResponse res) throws Exception {
		ClientResult result = ClientResult.getInstance(req, res);
		try {
			res.setContentType("text/plain; charset=UTF-8");
			setNoCache(res);
			// The result is marked ok before the call, so a normal return needs no further setup;
			// a caught exception overwrites it.
			result.setResultOk(null);
			return jsexecute(req, res, result);
		} catch (BusinessLogicException e) {
			result.setResultException(e);
			result.setPrintStackTrace(false);//提示异常不记录异常堆栈
			return null;
		} catch (Throwable e) {
			// Matched by class name only. Such exceptions reach the client like business
			// exceptions, without a stack trace and without processException's logging.
			if (e.getClass().getName().endsWith("BithrowException")) {//处理ProcessControlCenter抛出的异常
				result.setResultException(e);
				result.setPrintStackTrace(false);//提示异常不记录异常堆栈
				return null;
			}
			processException(e, req, result);
			return null;
		} finally {
			// The nested finally makes releaseInstance run even when writing the result throws.
			try {
				processResult(req, res, result);
			} finally {
				result.releaseInstance();
			}
		}
	}
	
	/**
	 * 处理异常
	 */
	protected void processException(Throwable ex, HttpServletRequest req, ClientResult result) {
		printException(ex);
		result.setResultException(ex);
	}

	/**
	 * 将执行结果写到客户端
	 */
	protected void processResult(HttpServletRequest req, HttpServletResponse res, ClientResult result) {
		//  对于异常的后续处理。
		Throwable ex = result.getException();
		if (ex != null) {
			progressResultException(ex, req, result);
		}
		try {
			result.writeTo(req, res);
		} catch (Throwable e) {
			printException(e);
		}
	}

	/**
	 * 对执行异常进行后续处理：非Ajax请求时记录错误日志
	 */
	protected void progressResultException(Throwable ex, HttpServletRequest req, ClientResult result) {
		// Ajax requests, marked by the X-Requested-With header, are not logged here; other
		// requests get an error entry whose message passes through checkLogDesc.
		if (!"XMLHttpRequest".equalsIgnoreCase(req.getHeader("X-Requested-With"))) {
			log.error(SecurityFunc.checkLogDesc(null, ex.getMessage()), ex);
		}
	}

	protected void printException(Throwable e) {
		// Argument and business errors go to info, and everything else goes to warn.
		if ((e instanceof IllegalArgumentException) || (e instanceof BusinessLogicException)) {
			log.info(e.getMessage(), e);
		} else {
			log.warn(e.getMessage(), e);
		}
	}

	/**
	 * 输出一个Javascript的Action
	 * 
	 * @param req
	 *            Http请求
	 * @param result
	 *            执行结果的输出对象
	 * @return action_xxxx方法的返回类型为String时返回其结果（null转为空串），否则返回null，
	 * 其他返回值写入客户端.
	 */
	protected String jsexecute(HttpServletRequest req, ClientResult result)
			throws Exception {
			// A missing, empty or unregistered action returns null and writes nothing. The lookup
			// ignores case because both the keys and the parameter are lowercased.
			String action=req.getParameter("action");
			if(action==null||action.length()==0)
				return null;

			action=action.toLowerCase();
			Method method=(Method)subActions.get(action);
			if(method==null)
				return null;
			
			
			//对默认的参数构建
			Class[] paramclses=method.getParameterTypes();
			Object[] params=new Object[paramclses.length];
			// Each parameter is filled by exact type match. Any other type, subtypes included,
			// aborts with an exception naming the class, the method and the zero-based index.
			for (int i = 0; i < paramclses.length; i++) {
				Class pcls=paramclses[i];
				if(pcls==HttpServletRequest.class){
					params[i]=req;
				}else if(pcls==HttpServletResponse.class){
					params[i]=result.getHttpServletResponse();
				}else if(pcls==ClientResult.class){
					params[i]=result;
				}else{
					throw new Exception(I18N.getString("com.mellavex.eweb.action.action_js.1","类{0}的方法{1}的第{2}个参数无法识别！",new Object[]{getClass().getName(),method.getName(),Integer.valueOf(i)}));
				}
			}
			//调用目标方法
			Class retcls=method.getReturnType();
			Object ret=null;
			try {
				ret=method.invoke(this,params);
			} catch (InvocationTargetException e) {
				// Unwraps the exception thrown inside the action method so that execute's handlers
				// see its real type, such as BusinessLogicException.
				ExceptionHandler.rethrowRuntimeException(e.getTargetException());
			} 
			
			// A String result goes back to the caller as the view result, with null becoming an
			// empty string; a void result writes nothing more.
			if(retcls==String.class){
				return null==ret?"":ret.toString();
			}else if(retcls==void.class){
				return null;
			}

			//对返回值的支持
			process_WriteInfoToClient(retcls, ret, result);

			return null;
	}
	
	private void process_WriteInfoToClient(Class retcls, Object ret, ClientResult result) throws Exception {
		String jsonCntType="text/x-json; charset=UTF-8";
		// Checked in order: a DOM Document is written as XML, a List as a JSONArray, a Map as a
		// JSONObject, ready-made JSON as its text, and any other object as a JSONObject built from
		// its bean getters.
		if(ret instanceof Document){
			result.setContentType("text/xml; charset=UTF-8");
			XmlFunc.saveDocument((Document)ret,result.getOutputStream(), "UTF-8",false);
		}else if(retcls==String.class){
			result.setContentType(jsonCntType);
			result.getWriter().write((String)ret);					
		}else if(ret instanceof List){
			result.setContentType(jsonCntType);
			JSONArray jsa=new JSONArray(((List)ret).toArray());
			jsa.write(result.getWriter());					
		}else if(ret instanceof Map){
			result.setContentType(jsonCntType);
			JSONObject jso=new JSONObject((Map)ret);
			jso.write(result.getWriter());					
		}else if(ret instanceof JSONObject || ret instanceof JSONArray){
			result.setContentType(jsonCntType);
			result.getWriter().write(ret.toString());
		}else{
			result.setContentType(jsonCntType);
			JSONObject jso=new JSONObject(ret);
			jso.write(result.getWriter());					
		}
	}
	
	/**
	 * 请继承接口{@link #jsexecute(HttpServletRequest,  ClientResult)}进行实现
	 */
	protected String jsexecute(HttpServletRequest req, HttpServletResponse res, ClientResult result)
			throws Exception {
		// Subclasses may override this overload to get the response directly, or override the
		// two-argument form; by default this delegates to the reflective dispatch.
		return jsexecute(req,result);		
	}

}
