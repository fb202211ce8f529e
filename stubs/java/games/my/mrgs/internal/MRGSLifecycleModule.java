// Stand-in for the host SDK core's base of a module that hears of app starts.
package games.my.mrgs.internal;

import android.app.Activity;

public abstract class MRGSLifecycleModule {
    public void onAppStart(Activity activity) {
    }
}
