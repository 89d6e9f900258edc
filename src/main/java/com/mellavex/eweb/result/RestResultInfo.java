/*
 * Generic REST response envelope made of an integer status, a message, a data payload and a
 * Throwable. setException derives the status from the exception type and fills an empty message.
 * For Jackson, the error field is written through ExceptionSerialize, while getException is
 * ignored.
 */
package com.mellavex.eweb.result;

import com.mellavex.exception.NoLoginedException;
import com.mellavex.exception.PermissionDenyException;
import com.mellavex.util.JsonUtils;
import com.mellavex.util.StrFunc;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class RestResultInfo<T> {
	
	private int status = STATUS_OK;
	public static final int STATUS_OK =200;
	public static final int STATUS_ILLEGALARGUMENT =400;//缺少必须的请求参数,请求参数错误
	public static final int STATUS_UNAUTHORIZED = 401;//对于没有登录，且不允许的匿名访问的资源，返回401错误
	public static final int STATUS_PMDENIED = 403;//对于权限不足的请求，响应403错误
	public static final int STATUS_ERROR = 500;//服务在执行过程中抛出了异常

	private String message;
	private T data;

	@JsonSerialize(using = ExceptionSerialize.class)
	private Throwable error;
	
	public RestResultInfo(){
		
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setOk() {
		this.status = STATUS_OK;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	@JsonIgnore
	public Throwable getException() {
		return error;
	}

	public void setException(Throwable exception) {
		this.error = exception;
		// Branches are tested in order, and anything unmatched gets 500. For example,
		// IllegalArgumentException gives 400, NoLoginedException gives 401, and
		// IllegalStateException gives 500.
		if(exception instanceof  NullPointerException || exception instanceof IllegalArgumentException){
			this.status = STATUS_ILLEGALARGUMENT;
		}else if(exception instanceof PermissionDenyException){
			this.status = STATUS_PMDENIED;
		}else if(exception instanceof NoLoginedException){
			this.status = STATUS_UNAUTHORIZED;
        }else{
            this.status=STATUS_ERROR;
        }
		// A message set before this call is kept. Only an empty one takes the exception's
		// localized message.
		if(StrFunc.isNull(message)){
			message = exception.getLocalizedMessage();
		}
	}

	public String toJSONString() {
		return JsonUtils.toJSONString(this);
	}

}
