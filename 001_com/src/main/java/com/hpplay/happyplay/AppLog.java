/*
 * Wraps android.util.Log so that messages are written only after setEnabled(true); while the
 * shared flag is false, every level method skips logging.
 */
package com.hpplay.happyplay;

import android.util.Log;

// 调试日志的统一输出入口，默认关闭。
public final class AppLog
{
	// 控制全局调试日志开关。
	private static boolean enabled = false;

	public static void setEnabled(boolean enabled)
	{
		// 手动打开或关闭日志输出。
		AppLog.enabled = enabled;
	}

	public static int debug(String tag, String message)
	{
		// A disabled call returns 0, and an enabled call returns the byte count that Log reports.
		if (!enabled) return 0;

		return Log.d(tag, message);
	}

	public static int info(String tag, String message)
	{
		if (!enabled) return 0;

		return Log.i(tag, message);
	}

	public static int warn(String tag, String message)
	{
		if (!enabled) return 0;

		return Log.w(tag, message);
	}

	public static int error(String tag, String message)
	{
		if (!enabled) return 0;

		return Log.e(tag, message);
	}
}
