/*
 * Serves an oem request in priority order. A cls parameter instantiates an Action_Js subclass and
 * runs it. Otherwise a filtered jsp or url path either becomes a view name, with .ftl stripped, or
 * is forwarded to. Failing both, a dl path is streamed from the servlet context. A contenttype
 * header, when present, is applied first.
 */
package com.mellavex.eweb.action;

import com.mellavex.util.FileFunc;
import com.mellavex.util.StmFunc;
import com.mellavex.util.security.SecurityFunc;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 对Oem的action请求处理的基类
 * 简化Oem接入
 * 支持 执行实现了Action_Js的类，执行后对于返回值的处理
 * 支持jsp页面显示
 * 支持资源转发
 */
@Controller
@RequestMapping("/oem")
public class Action_Oem extends Action {
	/**
	 * 入口，将请求重定向、或者转发、或者获得资源数据返回
	 * 1.参数contenttype:设定响应类型       <br>
     * 2.参数cls:重定向到实现了Action_Js的类
     * 3.参数jsp:将参数jsp设定的资源文件重定向到响应页面
     * 4.参数dl:将参数dl设定的资源文件内容返回到响应体中
	 * @param request  请求
	 * @param response 响应
	 * @return Action_Js的执行结果、ftl模板路径或null
	 */
	@Override
	public String execute(HttpServletRequest request,HttpServletResponse response)throws Exception {
		//设定响应类型       
		String contenttype=SecurityFunc.checkHttpHeader(request,"contenttype");
		if(contenttype!=null&&contenttype.length()>0){
			response.setContentType(contenttype);
		}
		//重定向到实现了Action_Js的类
		String cls=request.getParameter("cls");
		if(cls!=null&&cls.length()>0){
			// asSubclass makes a class that is not an Action_Js fail with ClassCastException
			// before instantiation; each request gets a fresh instance.
			Class<? extends Action_Js> clsobj=Class.forName(cls,false,Action_Oem.class.getClassLoader()).asSubclass(Action_Js.class);
			Action_Js action=clsobj.newInstance();
			return action.execute(request,response);
		}
		//重定向到页面显示：示例参数为 ?jsp=/samples/index.jsp		
		String url=request.getParameter("jsp");
		url = SecurityFunc.filterUrl(url);
		if(url==null||url.length()==0){
			url=request.getParameter("url");
		}
		url=SecurityFunc.filterUrl(url);
		if(url!=null&&url.length()>0){
			// For example, /x/page.ftl returns /x/page as the view name.
			if(url.endsWith(".ftl")){
				return url.substring(0, url.lastIndexOf(".ftl"));
			}else{
				RequestDispatcher rd = request.getRequestDispatcher(url);//获得请求分发器
				rd.forward(request, response);   //通过请求分发转向目标页面
				return null;
			}
		}

		 //dl是download的简写，此处描述下载动作，若是url有值，此句不执行
		 String dl=request.getParameter("dl");
		 if(dl!=null&&dl.length()>0){
			 //WEB-INF、META-INF下的文件受保护，与不存在的资源一样回答404
			 boolean isprotected=FileFunc.cd_unixlike("/",dl).matches("(?i)/(WEB|META)-INF(/.*)?");
			 InputStream stm=isprotected?null:request.getSession().getServletContext().getResourceAsStream(dl);
			 if(stm==null){
				 response.sendError(HttpServletResponse.SC_NOT_FOUND);
				 return null;
			 }
			 try{
				OutputStream out=response.getOutputStream();
				try{
				   StmFunc.stmTryCopyFrom(stm,out);
				}finally{
				   out.close();
				}
			 }finally{
				stm.close();
			 }	 
		 }
		 return null;		
	}
}
