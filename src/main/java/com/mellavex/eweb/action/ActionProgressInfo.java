/*
 * Base for progress actions. The pid parameter selects an IProgress supplied by the subclass. The
 * command parameter "query" writes its state as JSON, while "cancel" cancels it and writes
 * "finished" or "cancel". Both output methods are static, so other code can call them with any
 * IProgress.
 */
package com.mellavex.eweb.action;

import com.mellavex.eweb.ClientResult;
import com.mellavex.exception.Exception4I18N;
import com.mellavex.util.IProgress;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查询或取消进度的动作，进度对象由子类提供.
 * 
 */
public abstract class ActionProgressInfo extends Action_Js {

	@Override
	protected String jsexecute(HttpServletRequest req,
			HttpServletResponse res, ClientResult result) throws Exception {
		String pid = req.getParameter("pid");
		// A missing pid writes the text "nopid" and returns null rather than throwing.
		if (StrFunc.isNull(pid)) {
			res.getWriter().print("nopid");
			return null;
		}
		IProgress p = getIProgress(req, pid);
		if (p == null) {
			throw new Exception4I18N("com.mellavex.eweb.action.actionprogressinfo.progressinfonotexit", "进度信息不存在！");
		}
		String command = req.getParameter("command");
		if (StrFunc.isNull(command)) {
			// With no command nothing is written. An unknown command also writes nothing but still
			// falls through to jsexecute.
			return "";

		} else if ("query".equalsIgnoreCase(command)) {
			outputProgressInfo(p, req, res);
		} else if ("cancel".equalsIgnoreCase(command)) {
			doCancel(p, req, res);
		}
		return jsexecute(req,result);
	}

	protected abstract IProgress getIProgress(HttpServletRequest req, String pid);

	/**
	 * 取消进度对应的任务，已完成时输出finished
	 */
	public static void doCancel(IProgress p, HttpServletRequest req,
			HttpServletResponse res) throws Exception {
		// A finished task is not cancelled; only "finished" is written.
		if (p.isFinshed()) {
			res.getWriter().print("finished");
			return;
		}
		p.setCancel(true, I18N.getString("com.mellavex.eweb.action.actionprogressinfo.manualfinishtask", "用户手动终止执行"));
		p.setMessage(I18N.getString("com.mellavex.eweb.action.actionprogressinfo.manualfinishtask", "用户手动终止执行"));
		res.getWriter().print("cancel");
	}

	public static void outputProgressInfo(IProgress p,
			HttpServletRequest req, HttpServletResponse res) throws Exception {
		// logcount is how many log lines the client already holds and lastcode is the hash of its
		// last line; both default to 0.
		final int logcount = StrFunc.parseInt(req.getParameter("logcount"), 0);
		final int lastcode = StrFunc.parseInt(req.getParameter("lastcode"), 0);

		JSONObject obj = new JSONObject();
		obj.put("min", p.getMin());
		obj.put("max", p.getMax());
		obj.put("position", p.getPosition());
		obj.put("message", p.getMessage());

		int len = p.getLogCount();
		JSONArray details = new JSONArray();
		// Only logs from index logcount up are sent; logcount 3 with 5 logs sends logs 3 and 4.
		for (int i = logcount; i < len; i++) {
			details.put(p.getLog(i));
		}
		obj.put("details", details.toString());
		if (logcount < len) {
			// When new lines exist, last_hash is the hash of the newest log so the client can send
			// it back as lastcode.
			obj.put("last_hash", p.getLastLog().hashCode());
		}
		// 处理最后一行
		String lastlog = logcount == 0 ? "" : p.getLog(logcount - 1);
		int code = lastlog.hashCode();
		if (code != lastcode) {
			obj.put("last_item", lastlog);
			if (logcount == len) {// 如果没有新的日志了，记录hashcode
				obj.put("last_hash", code);
			}
		}

		// 判断是否已finished
		obj.put("isCancel", p.isCancel());
		obj.put("isFinish", p.isFinshed());

		res.getWriter().print(obj.toString());
	}
}
