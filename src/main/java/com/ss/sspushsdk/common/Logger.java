package com.ss.sspushsdk.common;

import android.util.Log;

/**
 * Wraps android.util.Log with one on/off switch per level; the switches are static, so they apply
 * to the whole process.
 */
public class Logger {

	/**
	 * Every level starts enabled; only setLogger turns any of them off.
	 */
	private static boolean mLoggerDebug = true;
	private static boolean mLoggerInfo = true;
	private static boolean mLoggerWarn = true;
	private static boolean mLoggerError = true;
	private static boolean mLoggerFatal = true;

	/**
	 * 設定錯誤或偵錯訊息資訊輸出
	 * 
	 * @param debug
	 *            是否輸出偵錯訊息
	 * @param info
	 *            是否輸出訊息提示
	 * @param warn
	 *            是否輸出警告訊息
	 * @param error
	 *            是否輸出一般錯誤訊息
	 * @param fatal
	 *            是否輸出嚴重錯誤訊息
	 */
	public static void setLogger(boolean debug, boolean info, boolean warn,
			boolean error, boolean fatal) {
		// All five levels are replaced at once; callers must pass the current value for levels
		// they do not mean to change.
		mLoggerDebug = debug;
		mLoggerInfo = info;
		mLoggerWarn = warn;
		mLoggerError = error;
		mLoggerFatal = fatal;
	}

	/**
	 * 輸出偵錯訊息
	 * @param classInfo
	 *            物件類別
	 * @param log
	 *            偵錯訊息
	 */
	public static void debug(Class<?> classInfo, String log) {
		// The tag is the fully qualified class name, such as "com.ss.sspushsdk.common.Logger".
		debug(classInfo.getName(), log);
	}

	/**
	 * 輸出偵錯訊息
	 * @param tagInfo
	 *            設定自訂訊息標籤字串
	 * @param log
	 *            偵錯訊息
	 */
	public static void debug(String tagInfo, String log) {
		if (mLoggerDebug) {
			Log.d(tagInfo, log);
		}
	}

	/**
	 * 輸出訊息提示
	 * @param classInfo
	 *            物件類別
	 * @param log
	 *            訊息提示
	 */
	public static void info(Class<?> classInfo, String log) {
		info(classInfo.getName(), log);
	}

	/**
	 * 輸出訊息提示
	 * @param tagInfo
	 *            設定自訂警告訊息標籤字串
	 * @param log
	 *            訊息提示
	 */
	public static void info(String tagInfo, String log) {
		if (mLoggerInfo) {
			Log.i(tagInfo, log);
		}
	}

	/**
	 * 輸出警告訊息
	 * 
	 * @param classInfo
	 *            物件類別
	 * @param log
	 *            警告訊息
	 */
	public static void warn(Class<?> classInfo, String log) {
		warn(classInfo.getName(), log);
	}

	/**
	 * 輸出警告訊息
	 * @param tagInfo
	 *            設定自訂警告訊息標籤字串
	 * @param log
	 *            警告訊息
	 */
	public static void warn(String tagInfo, String log) {
		if (mLoggerWarn) {
			Log.w(tagInfo, log);
		}
	}

	/**
	 * 輸出一般錯誤訊息
	 * @param classInfo
	 *            物件類別
	 * @param log
	 *            一般錯誤訊息
	 */
	public static void error(Class<?> classInfo, String log) {
		error(classInfo.getName(), log);
	}

	/**
	 * 輸出一般錯誤訊息
	 * 
	 * @param tagInfo
	 *            設定自訂警告訊息標籤字串
	 * @param log
	 *            一般錯誤訊息
	 */
	public static void error(String tagInfo, String log) {
		if (mLoggerError) {
			Log.e(tagInfo, log);
		}
	}

	/**
	 * 輸出嚴重錯誤訊息
	 * 
	 * @param classInfo
	 *            物件類別
	 * @param log
	 *            嚴重錯誤訊息
	 */
	public static void fatal(Class<?> classInfo, String log) {
		fatal(classInfo.getName(), log);
	}

	/**
	 * 輸出嚴重錯誤訊息
	 * 
	 * @param tagInfo
	 *            設定自訂警告訊息標籤字串
	 * @param log
	 *            嚴重錯誤訊息
	 */
	public static void fatal(String tagInfo, String log) {
		if (mLoggerFatal) {
			// Log.wtf can, depending on system settings, end the process as well as log, so keep
			// fatal for truly unrecoverable states.
			Log.wtf(tagInfo, log);
		}
	}

}
