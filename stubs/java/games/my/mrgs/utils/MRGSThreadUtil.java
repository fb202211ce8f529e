// Stand-in for the host SDK core's thread helper: runs on the main looper.
package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

public final class MRGSThreadUtil {
    public static void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
