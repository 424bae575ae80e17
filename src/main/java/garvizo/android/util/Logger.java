package garvizo.android.util;

import android.util.Log;

/**
 * the library's log, to android.util.Log under one tag
 */
public class Logger {
    /**
     * All messages share this tag, and the tests search the log under it.
     */
    private static final String TAG = "GarviZo";

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void verbose(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    // A message without arguments is logged as it is, so a '%' in it (an encoded URL) is no format.
    private static String format(String format, Object... args) {
        // With arguments, a '%' in the format still counts, so URLs go in as arguments.
        return args.length == 0 ? format : String.format(format, args);
    }
}
