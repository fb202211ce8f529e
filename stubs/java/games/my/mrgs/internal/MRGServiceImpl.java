// Stand-in for the host SDK core's service: starts with the context and params, loads each module of
// MRGSModules by reflection and calls init, keeps the transfer delegates, and passes user changes,
// app starts and notification clicks on to the modules that listen.
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.notification.NotificationListener;
import games.my.mrgs.internal.users.UserChangeListener;
import games.my.mrgs.utils.optional.Consumer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class MRGServiceImpl implements MRGService {
    private final Map<String, TransferManagerDelegate> delegates = new ConcurrentHashMap<>();
    private final List<MRGSModule> modules = new ArrayList<>();
    private final MRGSHost host;

    public MRGServiceImpl(Context context, MRGServiceParams params,
                          Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                          Map<String, JSONObject> remoteParams) {
        MRGSApplication.getInstance().start(context, params.getAppId());
        host = new MRGSHost(params.getServerUrl(), this::getTransferManagerDelegate);
        for (MRGSModules entry : MRGSModules.values()) {
            try {
                Constructor<?> constructor = Class.forName(entry.className).getDeclaredConstructor();
                constructor.setAccessible(true);
                MRGSModule module = (MRGSModule) constructor.newInstance();
                if (module.init(this, params, moduleParams, remoteParams)) {
                    modules.add(module);
                }
            } catch (ReflectiveOperationException e) {
                MRGSLog.error("MRGService: module " + entry.moduleName + " is not loaded", e);
            }
        }
    }

    public MRGSHost getHost() {
        return host;
    }

    public List<MRGSModule> getModules() {
        return modules;
    }

    public void registerTransferManagerDelegate(String action, TransferManagerDelegate delegate) {
        delegates.put(action, delegate);
    }

    public TransferManagerDelegate getTransferManagerDelegate(String action) {
        return delegates.get(action);
    }

    public void onUserChanged(String userId) {
        MRGSUsers.getInstance().setCurrentUserId(userId);
        forEach(UserChangeListener.class, listener -> listener.onUserChanged(userId));
    }

    public void onAppStart(Activity activity) {
        forEach(MRGSLifecycleModule.class, module -> module.onAppStart(activity));
    }

    public void onNotificationClicked(MRGSMap data) {
        forEach(NotificationListener.class, listener -> listener.onNotificationClicked(data));
    }

    private <T> void forEach(Class<T> type, Consumer<T> action) {
        for (MRGSModule module : modules) {
            if (type.isInstance(module)) {
                action.accept(type.cast(module));
            }
        }
    }
}
