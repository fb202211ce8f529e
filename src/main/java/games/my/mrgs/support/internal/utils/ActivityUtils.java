package games.my.mrgs.support.internal.utils;

import android.app.Activity;

public final class ActivityUtils {

    public static boolean isDestroyedOrFinished(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
