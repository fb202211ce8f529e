// Stand-in for the host SDK core's logger: android.util.Log under the tag "MRGS".
package games.my.mrgs;

import android.util.Log;

public final class MRGSLog {
    private static final String TAG = "MRGS";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void vp(String message) {
        Log.v(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    /** Logs the calling method. */
    public static void function() {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        Log.v(TAG, caller.getClassName() + "#" + caller.getMethodName());
    }
}
