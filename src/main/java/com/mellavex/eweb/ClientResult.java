/*
 * Collects one request's outcome and body, then writes both to the servlet response in a single
 * pass. getInstance binds a new object to the request and response. The application then sets a
 * result code, message, JavaScript or exception, and writes body text through getWriter or
 * getOutputStream. That text all lands in the in-memory buffer bufstm, optionally through a gzip
 * or deflate stream. writeTo emits headers (or a JSON error body in REST mode), flushes the
 * writer, finishes the compressed stream and copies the buffer to the real response, while reset
 * empties every field so the object starts over.
 */
package com.mellavex.eweb;

import com.mellavex.eweb.compressfilter.CompressionServletResponseWrapper;
import com.mellavex.eweb.result.RestResultInfo;
import com.mellavex.eweb.result.RestResultMgr;
import com.mellavex.eweb.upload.HttpServletRequestEx;
import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.eweb.web.SecurityFilterConfig;
import com.mellavex.eweb.webinit.EsenWebMvcConfigurer;
import com.mellavex.io.MyByteArrayOutputStream;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * 应用程序做出响应的对象。<br>
 * 结果包括结果码、结果描述、JavaScript命令以及缓冲的响应内容。<br>
 */
public final class ClientResult {

    /**
     * Upper bounds, in characters after escaping, for the message header and the JavaScript
     * header; longer values are cut to these lengths in writeHeader.
     */
    private static final int MES_MAX_LEN = 3072;
    private static final int OTH_MAX_LEN = 512;

    /**结果码代表成功*/
    public static final String RESULT_OK = "OK";

    /**结果码代表错误*/
    public static final String RESULT_ERROR = "ERROR";

    /**结果码代表发生了异常*/
    public static final String RESULT_EXCEPTION = "EXCEPTION";

    private static final List cache = new ArrayList(20);

    /**
     * 取得ClientResult实例对象
     *
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @return ClientResult
     */
    public static final synchronized ClientResult getInstance(
            HttpServletRequest req, HttpServletResponse res) {
        // Always builds a fresh object; nothing is taken from a pool here.
        ClientResult r = new ClientResult();
        r.init(req, res);
        return r;
    }

    /**
     * 释放ClientResult实例对象
     */
    public void releaseInstance() {
        reset();
    }

    /**
     * Holds the whole response body until writeTo; stm is either this buffer itself or a
     * gzip/deflate stream wrapped around it, and the writer writes into stm.
     */
    private MyByteArrayOutputStream bufstm;
    private OutputStream stm;
    private PrintWriter writer;
    private HttpServletRequest req;
    private HttpServletResponse res;

    private ClientResult() {
        bufstm = new MyByteArrayOutputStream(2048);
    }

    private void init(HttpServletRequest req, HttpServletResponse res) {
        this.req = req;
        this.res = res;
    }

    private String _result = null;
    private String charset;

    /**
     * 取得响应结果码
     */
    public String getResult() {
        return _result;
    }

    /**
    * 设置结果码
    * 此方法仅设置结果码，不设置异常、描述信息。
    * @param value String
    */
    public void setResult(String value) {
        _result = value;
    }

    /**
     * 判断结果码是不是异常
     * @return boolean true，结果码表示发生了异常；false，结果码表示没有发生异常
     * @see #isResultOk()
     */
    public boolean isResultException() {
        return _result != null && RESULT_EXCEPTION.equals(_result);
    }

    /**
     * 判断结果码是不是RESULT_OK
     * @return boolean true，响应成功；false，响应失败
     * @see #isResultException()
     */
    public boolean isResultOk() {
        return _result != null && RESULT_OK.equals(_result);
    }

    /**
     * 设置响应ContentType
     */
    public void setContentType(String ct) {
        // Goes straight to the servlet response, unlike setCharacterEncoding, which only affects
        // the writer that getWriter builds later.
        res.setContentType(ct);
    }

    /**
     * 设置输出字符集
     */
    public void setCharacterEncoding(String cs) {
        // Read only when getWriter first builds its writer, so it must be set before that call;
        // null means UTF-8.
        charset = cs;
    }

    private String _message = null;

    /**
     * 设置此ClientResult对象关联的消息
     * @param value String
     */
    public void setMessage(String value) {
        _message = value;
    }

    /**
     * 取得响应内容的描述信息
     * @return String
     */
    public String getMessage() {
        return _message;
    }

    private String _javaScript = null;
    
    /**
     * 设置此ClientResult对象关联的JavaScript命令。
     * @param value String
     */
    public void setJavaScript(String value) {
        _javaScript = value;
    }

    private Throwable _exp = null;

    /**
     * 设置响应异常
     * @param e Throwable
     */
    public void setResultException(Throwable e) {
    	// Sets message, code and exception together; setResultOk and setResultError clear the
    	// exception again.
    	_message = StrFunc.exceptionMsg2LocalizedStr(e);
        _result = RESULT_EXCEPTION;
        _exp = e;
    }

    /**
     * 取得异常对象
     */
    public Throwable getException() {
        return _exp;
    }


    /**
     * 设置响应成功
     *
     * @param msg String msg 响应描述
     */
    public void setResultOk(String msg) {
        _message = msg;
        _result = RESULT_OK;
        _exp = null;
    }

    /**
     * 设置错误
     *
     * @param msg String msg 响应描述
     */
    public void setResultError(String msg) {
        _message = msg;
        _result = RESULT_ERROR;
        _exp = null;
    }

    /**
     * True by default and restored to true by reset; when false, the REST error body leaves out
     * the stack trace.
     */
    private boolean _printStackTrace = true;

    /**
     * 标记不输出异常调用栈,主要应用于应用程序主动抛出异常,避免不必要的错误信息输出
     */
    public void setPrintStackTrace(boolean print) {
        this._printStackTrace = print;
    }

    public HttpServletResponse getHttpServletResponse() {
        return res;
    }

    public PrintWriter getWriter() {
        // Built once per instance; the multipart flag makes the writer pass text straight through
        // instead of holding it until flush.
        if (writer == null) {
            try {
                writer =
                        new ClientResult_PrintWriter(
                                new OutputStreamWriter(getOutputStream(),
                                charset == null ? "UTF-8" : charset),
                                HttpServletRequestEx.isMultipartContents(req));
            } catch (UnsupportedEncodingException ex) {
                ExceptionHandler.rethrowRuntimeException(ex);
            }
        }
        return writer;
    }


/** 取得响应输出流 */
    public OutputStream getOutputStream() {
        if (stm == null) {
            stm = createOutputStream();
        }
        return stm;
    }

    /** 创建一个新的响应输出流 */
    public OutputStream createOutputStream() {
        // For a compression wrapper response no Content-Encoding header is set and no compressing
        // stream is added.
        if (res instanceof CompressionServletResponseWrapper) {
            return bufstm;
        }
        String ae = req.getHeader("Accept-Encoding");

        if (ae != null && ae.length() != 0) {
            // Matching is a case-insensitive substring search and gzip wins over deflate, so for
            // deflate, gzip the gzip branch is taken.
            ae = ae.toLowerCase();
            if (ae.indexOf("gzip") != -1) {
                res.setHeader("Content-Encoding", "gzip");
                try {
                    // The GZIPOutputStream constructor writes the gzip header into bufstm and may
                    // throw; the fallback hands the response to ServletFunc.resetResponse and
                    // sends the body unencoded.
                    return new GZIPOutputStream(bufstm);
                } catch (IOException ex) {
                    if (res.containsHeader("Content-Encoding")) {
                        ServletFunc.resetResponse(res);
                    }
                    return bufstm;
                }
            } else if (ae.indexOf("deflate") != -1) {
                res.setHeader("Content-Encoding", "deflate");
                return new DeflaterOutputStream(bufstm);
            } else {
                return bufstm;
            }
        } else {
            return bufstm;
        }
    }

    /** 重置响应信息 */
    public void reset() {
        _result = null;
        _exp = null;
        _message = null;
        _javaScript = null;
        _printStackTrace = true;
        // Dropping writer and stm forces the next getWriter or getOutputStream to build new ones,
        // picking up a new charset or Accept-Encoding.
        writer = null;
        stm = null;
        charset = null;
        bufstm.reset();
        bufstm.ensureMaxCapacity(512 * 1024); //512K
    }

    /** 刷新响应输出流 */
    private void flush() {
        if (writer != null) {
            // A non-OK result stops the writer from emitting its held text, so partial output is
            // not sent with an error; text written with the three-argument write bypasses that
            // hold and still goes out.
            if (!isResultOk() && writer instanceof ClientResult_PrintWriter) {
                ( (ClientResult_PrintWriter) writer).setHasstr(false);
            } //结果不成功时不输出缓冲的内容

            writer.flush();
        }
        try {
            // Closing a compression stream writes its trailer into bufstm, which writeTo needs
            // before it reads the buffer's size; bufstm itself is not closed here.
            if (stm != null && stm != bufstm) {
                stm.close();
            }
        } catch (IOException ex) {
            ExceptionHandler.rethrowRuntimeException(ex);
        }
    }

    /** 把响应信息的头输出到响应对象中 */
    private void writeHeader(HttpServletResponse res) throws IOException {
        if (_result != null) {
            // The result header is added in every mode, before the REST branch may return.
            res.addHeader("X-ESEN-HEADER-RESULT", _result);
        }
        // In REST mode a non-OK result becomes a JSON body with status, empty data, message and
        // optional stack trace; the three-argument write sends it at flush even though held text
        // is suppressed, and the message and JavaScript headers are skipped.
        if (RestResultMgr.isStartRestResult() && !isResultOk()) {
        	JSONObject result = new JSONObject();
        	result.put("status", RestResultInfo.STATUS_ERROR);
        	result.put("data", new JSONObject());
        	// Falls back to the exception's localized message when _message is null, then turns
        	// line breaks into spaces.
        	String message = StrFunc.null2default(_message, _exp == null ? null : _exp.getLocalizedMessage());
        	if(!StrFunc.isNull(message)){
        		message = message.trim().replaceAll("\n|\r", " ");
        	}
        	result.put("message", message);
        	
        	// Looked up from the Spring context on each call; the trace is added only when an
        	// exception exists, the config allows it and setPrintStackTrace has not turned it off.
        	SecurityFilterConfig securityFilterConfig = EsenWebMvcConfigurer.getApplicaContext().getBean(SecurityFilterConfig.class);
        	if(_exp != null && securityFilterConfig.isIncludeStacktrace() && _printStackTrace){
        		result.put("error", StrFunc.null2default(StrFunc.exception2str(_exp), ""));
        	}
        	
        	String resultStr = result.toString();
            getWriter().write(resultStr, 0,resultStr.length());
            return;
		}
        if (_message != null) {
            // Line breaks become spaces because header values cannot hold them; escaping happens
            // before the cut, so a 5000-character escaped message keeps its first 3072 characters.
            String txt = _message.trim().replaceAll("\n|\r"," ");
            txt = StrFunc.escape(txt);
            
            int len = txt.length();
            res.addHeader("X-ESEN-HEADER-MESSAGE",
                          len < MES_MAX_LEN ? txt : txt.substring(0, MES_MAX_LEN));
        }
        if (_javaScript != null && _javaScript.length() > 0) {
        	String js = StrFunc.escape(_javaScript);
        	int len = js.length();
        	// Same cut for the script at 512 characters; a null or empty script adds no header.
        	res.addHeader("X-ESEN-HEADER-JS",
                    len < OTH_MAX_LEN ? js : js.substring(0, OTH_MAX_LEN));
        }
    }
    
    private String getExceptionRootClassName(){
    	return ExceptionHandler.getExceptionRoot(this._exp).getClass().getName();
    }

    /** 把响应信息完整的输出到响应流中 */
    public void writeTo(HttpServletRequest req, HttpServletResponse res)
            throws Exception {
        //req 参数未使用
        writeHeader(res);
        // Headers come first because the REST branch may still write body text; flush then pushes
        // writer text into stm and finishes compression before the buffer is copied.
        flush();
        // An empty buffer leaves the servlet output stream untouched; otherwise Content-Length is
        // the buffered byte count, which is the compressed size when gzip or deflate was chosen.
        if (bufstm.size() > 0) {
            OutputStream out = res.getOutputStream();
            try {
                bufstm.writeTo(out);
                res.setContentLength(bufstm.size());
            } finally {
                out.close();
            }
        }
    }
}
