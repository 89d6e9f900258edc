/*
 * Character writer that holds written text in memory until flush, so ClientResult can drop that
 * text on errors or wrap it in a REST JSON envelope; for multipart requests, writes go straight
 * through instead.
 */
package com.mellavex.eweb;

import com.mellavex.eweb.result.RestResultInfo;
import com.mellavex.eweb.result.RestResultMgr;
import com.mellavex.util.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.NumericNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.PrintWriter;
import java.io.Writer;

final class ClientResult_PrintWriter extends PrintWriter {

    /**
     * 上传文件的请求,直接输出,不做缓冲
     */
    boolean ismultipart = false;

    public ClientResult_PrintWriter(Writer out, boolean ismultipart) {
        super(out);
        this.ismultipart = ismultipart;
    }

    boolean hasstr = false; //输出了字符串(非\r\n),异常情况下,应该在ClientResult 中屏蔽这项输出
    StringBuffer strbuffer = new StringBuffer();

    /**
     * Line breaks are held but do not set hasstr, so output made only of line breaks is never
     * sent.
     */
    public void println() {
        if (! (ismultipart)) {
            strbuffer.append("\r\n");
        } else {
            super.print("\r\n");
        }
    }

    public void write(String s) {
        if (! (ismultipart)) {
            hasstr = true;
            strbuffer.append(s);
        } else {
            super.write(s);
        }
    }

    public void write(int c) {
        if (! (ismultipart)) {
            hasstr = true;
            strbuffer.append((char) c);
        } else {
            super.write(c);
        }
    }

    /**
     * In REST mode the held text is wrapped with status and data. A parsed number or boolean such
     * as 42 stays the string 42, other parsed JSON is embedded as a node, and unparsable text is
     * kept as a plain string; empty text omits data.
     */
    public void flush() {
        String str = strbuffer.toString();
        if (hasstr) {
        	if(RestResultMgr.isStartRestResult()){
        		ObjectNode jsonObj = JsonUtils.createObj();
        		jsonObj.put("status", RestResultInfo.STATUS_OK);
        		if(str.length()>0){
        			try {
						JsonNode jsonNode = JsonUtils.readObj(str).getNode();
						if(jsonNode instanceof NumericNode || jsonNode instanceof BooleanNode){
							jsonObj.put("data", str);
						}else{
							jsonObj.set("data", jsonNode);
						}
					} catch (Exception e) {
						//不是json内容时按原字符串输出
						jsonObj.put("data", str);
					}
        		}
        		str = jsonObj.toString();
        	}
            // The three-argument write goes to the underlying writer directly, not through the
            // overridden write(String), so the text is not held a second time.
            write(str , 0 ,str.length());
            strbuffer.setLength(0);
            hasstr = false;
        }
        super.flush();
    }

    public boolean isHasstr() {
        return hasstr;
    }

    public void setHasstr(boolean hasstr) {
        this.hasstr = hasstr;
    }

}
