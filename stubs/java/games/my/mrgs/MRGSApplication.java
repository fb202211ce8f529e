// Stand-in for the host SDK core's application holder: the app id and context that the host starts with.
package games.my.mrgs;

import android.content.Context;

public final class MRGSApplication {
    private static final MRGSApplication INSTANCE = new MRGSApplication();

    private Context context;
    private String appId;

    public static MRGSApplication getInstance() {
        return INSTANCE;
    }

    public void start(Context context, String appId) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }
}
