/*
 * Static wrapper that forwards messages to android.util.Log at matching levels. fatal also logs
 * through Log.e, so fatal and error share a level and differ only in the throwable.
 */
package com.apptimize;

import android.util.Log;

public class Counters
{
    public static boolean enabled = false;

    public static void fatal(final String tag, final String msg)
    {
        Log.e(tag, msg);
    }

    public static void error(final String tag, final String msg, final Throwable thrown)
    {
        Log.e(tag, msg, thrown);
    }

    public static void warn(final String tag, final String msg)
    {
        Log.w(tag, msg);
    }

    public static void warn(final String tag, final String msg, final Throwable thrown)
    {
        Log.w(tag, msg, thrown);
    }

    public static void info(final String tag, final String msg)
    {
        Log.i(tag, msg);
    }
}
