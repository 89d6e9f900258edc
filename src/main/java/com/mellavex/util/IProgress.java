/*
 * Read side of a task's progress (range, position, message, log lines, completion) plus setters
 * for the message and cancellation.
 */
package com.mellavex.util;

/**
 * 进度信息，用于长时间任务向前台报告进度、日志，并支持取消
 */
public interface IProgress {
	int getMin();

	int getMax();

	int getPosition();

	String getMessage();

	void setMessage(String msg);

	/**
	 * 日志的行数
	 */
	int getLogCount();

	String getLog(int i);

	String getLastLog();

	boolean isCancel();

	/**
	 * 设置是否取消，reason是取消的原因
	 */
	void setCancel(boolean cancel, String reason);

	boolean isFinshed();
}
