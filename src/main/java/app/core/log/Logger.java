/*
 * Wraps android.util.Log so every message goes out under one fixed tag; debug and verbose join msg
 * and extra with a single space.
 */
package app.core.log;

import android.util.Log;

public class Logger {
    private static final String TAG = "ScreenRecord";

    public static void info(String msg) { Log.i(TAG, msg); }

    public static void warn(String msg) { Log.w(TAG, msg); }

    public static void error(String msg) { Log.e(TAG, msg); }

    /**
     * Alias of info at the same priority.
     */
    public static void log(String msg) { Log.i(TAG, msg); }

    public static void debug(String msg, String extra) { Log.d(TAG, msg + " " + extra); }

    public static void verbose(String msg, String extra) { Log.v(TAG, msg + " " + extra); }

    /**
     * Writes the whole stack trace, causes included, as one error entry.
     */
    public static void logException(Exception e) { Log.e(TAG, stackTrace(e)); }

    public static String stackTrace(Exception e) { return Log.getStackTraceString(e); }
}
