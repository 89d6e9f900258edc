/*
 * Holds the outcome of an API call as a status string, plus either an error detail or a uid. The
 * check helpers set the error state and return true when a parameter fails, so a caller can stop
 * at the first problem. toJson writes the detail on error and the uid otherwise.
 */
package com.mellavex.eweb.result;

import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.json.JSONObject;

public class ApiResultObj {

	public static final String STATUS_SUCCESS = "success";
	public static final String STATUS_ERROR = "error";

	private String status = STATUS_SUCCESS;
	private String detail;
	private String uid;


	//最后抛出的异常
	@JsonIgnore
	private Throwable ex;

	public String getStatus() {
		return status;
	}

	/**
	 *
	 * @param status true : 成功,false : 错误
	 */
	public void setStatus(boolean status) {
		// For example, true becomes "success" and false becomes "error".
		this.status = status ? STATUS_SUCCESS : STATUS_ERROR;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * 校验null，如果为null则设置错误信息并返回true。否则返回false
	 */
	public boolean checkNull(String paramName, String param) {
		if (!StrFunc.isNull(param)) {
			return false;
		}

		this.status = STATUS_ERROR;
		// The parameter name is inserted into the localized message in place of {0}.
		this.detail = I18N.getString("com.mellavex.ecore.api.apiresultobj.nullparam", "缺少必要参数{0}", new Object[]{paramName});
		return true;
	}

	/**
	 * 校验操作类型
	 * <p>目前：操作类型恒定在：新增（1）和编辑（2）范围内。</p>
	 */
	public boolean checkOper(String oper) {
		if (checkNull("oper", oper)) {
			return true;
		}
		// Text that is not a number parses to -1, for example "abc". That value then fails the
		// range check below.
		int operType = StrFunc.parseInt(oper, -1);

		if (ApiOperConst.OPER_ADD != operType && ApiOperConst.OPER_EDIT != operType) {
			this.status = STATUS_ERROR;
			this.detail = I18N.getString("com.mellavex.ecore.api.apiresultobj.operinvalid", "参数oper非法，不支持的操作类型：{0}", new Object[]{oper});
			return true;
		}
		return false;
	}

	public String getDetail() {
		if (!StrFunc.isNull(detail)) {
			return detail;
		} else {
			// An explicit detail takes precedence. Without one, the message of the stored
			// exception is used.
			return ex != null ? ex.getMessage() : null;
		}
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public Throwable getEx() {
		return ex;
	}

	public void setEx(Throwable ex) {
		this.status = STATUS_ERROR;
		this.ex = ex;
		// A detail set earlier is kept. Either way, the status always turns into error.
		if (StrFunc.isNull(this.detail)) {
			this.detail = ex.getMessage();
		}
	}

	public boolean isError() {
		return StrFunc.compareStr(status, STATUS_ERROR);
	}


	public String toJson(){
		JSONObject obj = new JSONObject();
		obj.put("status", this.status);
		// Only one of the two fields is written. An error gives {"status":"error","detail":...}
		// and success gives {"status":"success","uid":...}.
		if(isError()) {
			obj.put("detail", getDetail());
		}else{
			obj.put("uid", this.uid);
		}
		return obj.toString();
	}

}
