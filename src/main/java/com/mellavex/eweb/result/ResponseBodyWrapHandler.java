/*
 * Wraps another return value handler and rewrites controller results into a JSON string with
 * status and data before passing them to it. Multipart requests and RestResultInfo values go to
 * the delegate unchanged. An ApiResultObj becomes status 500 with a message, or status 200 with
 * data.uid. A String is parsed as JSON where possible, and any other value is placed under "data".
 */
package com.mellavex.eweb.result;

import com.mellavex.eweb.upload.HttpServletRequestEx;
import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.util.JsonUtils;
import com.mellavex.util.StrFunc;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NumericNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.json.JSONObject;
import org.springframework.core.MethodParameter;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;

public class ResponseBodyWrapHandler implements HandlerMethodReturnValueHandler {

    private final HandlerMethodReturnValueHandler delegate;

    public ResponseBodyWrapHandler(HandlerMethodReturnValueHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        // Support is decided by the delegate alone, so this wrapper covers exactly the return
        // types the delegate accepts.
        return delegate.supportsReturnType(returnType);
    }

    @Override
    public void handleReturnValue(Object returnValue,
                                  MethodParameter returnType, ModelAndViewContainer mavContainer, NativeWebRequest webRequest)
            throws Exception {
        // The multipart check uses the current request from ServletFunc, not the webRequest
        // argument.
        boolean isUpload = HttpServletRequestEx.isMultipartContents(ServletFunc.getRequest());
        if (!isUpload && !(returnValue instanceof RestResultInfo)) {
            if (returnValue instanceof ApiResultObj) {//api接口的返回值
                ApiResultObj res = (ApiResultObj) returnValue;
                JSONObject json = new JSONObject();
                if (res.isError()) {
                    json.put("status", RestResultInfo.STATUS_ERROR);
                    json.put("message", res.getDetail());
                } else {
                    json.put("status", RestResultInfo.STATUS_OK);
                    JSONObject data = new JSONObject();
                    data.put("uid", res.getUid());
                    json.put("data", data);
                }
                // The delegate receives a String rather than the original ApiResultObj, so it
                // writes the text as the response body.
                delegate.handleReturnValue(json.toString(), returnType, mavContainer, webRequest);
            } else {
                String result = "";
                if (returnValue instanceof String) {
                    String str = (String) returnValue;
                    ObjectNode jsonObj = JsonUtils.createObj();
                    jsonObj.put("status", RestResultInfo.STATUS_OK);
                    try {
                        com.mellavex.util.JSONObject readObj = JsonUtils.readObj(str);
                        String status = readObj.getString("status");
                        if (StrFunc.isNull(status)) {
                        }
                        // "{\"a\":1}" becomes {"status":200,"data":{"a":1}}. A numeric text such
                        // as "42" becomes a NumericNode, so it is stored as the string "42" and
                        // not as a number.
                        JsonNode jsonNode = readObj.getNode();
                        if(jsonNode instanceof NumericNode){
                            jsonObj.put("data", str);
                        }else {
                            jsonObj.set("data", jsonNode);
                        }
                    } catch (Exception e) {
                        //不是json格式，转为字符串
                        jsonObj.put("data", str);
                    }
                    result = jsonObj.toString();
                } else {
                    JSONObject json = new JSONObject();
                    json.put("status", RestResultInfo.STATUS_OK);
                    // Non-String values such as maps or lists are embedded through org.json under
                    // "data" with status 200.
                    json.put("data", returnValue);
                    result = json.toString();
                }
                delegate.handleReturnValue(result, returnType, mavContainer, webRequest);
            }

        } else {
            // Upload requests and values that are already RestResultInfo envelopes pass through
            // unwrapped.
            delegate.handleReturnValue(returnValue, returnType, mavContainer, webRequest);
        }

    }

}
