package com.evsario.util;

import android.util.Log;

public final class L
{
	private static final String TAG="xcell";

	/* Logs one line tagged with the file and method name of the caller.
	 */
	public static void e(String logLine)
	{
		try
		{
			StackTraceElement[] trace = (new Exception()).getStackTrace();
			// trace[0] is this method, so trace[1] is the caller; the tag becomes e.g. "Foo.bar"
			// for method bar in Foo.java.
			String tag=trace[1].getFileName().replace(".java", "") + "." + trace[1].getMethodName();
			Log.e(tag, (logLine==null) ? "null" : logLine);
		}
		catch (Exception e)
		{
			// Any failure building the caller tag, such as a missing file name, still logs the
			// line under the fixed tag.
			Log.e(TAG, (logLine==null) ? "null" : logLine);
		}
	}
}
