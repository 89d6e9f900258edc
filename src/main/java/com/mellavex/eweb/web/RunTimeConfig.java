/*
 * Holds two process-wide static flags, set and read through static accessors: production versus
 * debug mode (production by default), and whether the application is restarting (false by
 * default).
 */
package com.mellavex.eweb.web;

/**
 * 全局配置运行模式
 * 
 */
public class RunTimeConfig {
	
	/**
	 * true 生产模式
	 * false 调试模式
	 * */
	private static boolean isRuntime = true;
	
	private static boolean isRestarting = false;
	
	public static void setRuntime(boolean isRuntime) {
		RunTimeConfig.isRuntime = isRuntime;
	}

	public static boolean isRuntime() {
		return isRuntime;
	}

	/**
	 * 表示应用程序是否正在重启
	 * @param isRestart
	 */
	public static void setIsRestarting(boolean isRestart){
		isRestarting = isRestart;
	}
	
	public static boolean isRestarting(){
		return isRestarting;
	}
}
