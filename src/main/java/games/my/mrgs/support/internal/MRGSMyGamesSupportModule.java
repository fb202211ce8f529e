/*
 * Connects the support feature to the host service's lifecycle. init builds a MyGamesSupportImpl
 * from the app id, the service host and the support params found among the module or remote
 * params. It installs that impl into the singleton wrapper, registers the profile-deletion and
 * cancel-deletion handlers under two keys each, and subscribes to remote config updates. After
 * that, user changes, app starts, config updates and support notification clicks arrive here and
 * are forwarded to the wrapper, which passes them on only once the impl is installed.
 */
package games.my.mrgs.support.internal;

import android.app.Activity;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.notification.NotificationListener;
import games.my.mrgs.internal.users.UserChangeListener;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportParams;
import games.my.mrgs.support.internal.api.CancelProfileDeletionHandler;
import games.my.mrgs.support.internal.api.DeleteProfileHandler;
import games.my.mrgs.support.internal.utils.SupportUtilsKt;

import java.util.Map;

import org.json.JSONObject;

final class MRGSMyGamesSupportModule extends MRGSLifecycleModule implements MRGSModule, UserChangeListener,
        NotificationListener {

    /**
     * Value of a notification's "ref" entry that marks it as a support notification; clicks with
     * any other ref are ignored.
     */
    private static final String NOTIFICATION_NAME = "support";

    // ---------------------------------------------------------------------------------------------
    // MRGSIntegration
    // ---------------------------------------------------------------------------------------------

    @Override
    public String getName() {
        return MRGSModules.MY_GAMES_SUPPORT.moduleName;
    }

    @Override
    public String getBuild() {
        return "11423";
    }

    @Override
    public String getVersion() {
        return "6.28.0";
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.28.0:11423".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService service,
                        MRGServiceParams serviceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        Map<String, JSONObject> remoteParams) {
        MRGSIntegrationCheck.getDiagnosticInfo(SupportDiagnostic.class);

        String appId = MRGSApplication.getInstance().getAppId();

        // The service must be an MRGServiceImpl, or this cast throws ClassCastException; the host
        // and the delegate registration both come from it.
        MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
        MRGSHost mrgsHost = serviceImpl.getHost();

        // The params may be absent; the impl constructor accepts null and then builds its
        // SupportHost from a null host.
        MRGSMyGamesSupportParams params = SupportUtilsKt.findMyGamesSupportParams(moduleParams, remoteParams);
        MRGSIntegrationCheck.getDiagnosticInfo(SupportDiagnostic.class).setParams(params);

        // Replaces the wrapper's default fake base, so from here on public support calls and the
        // module's forwarded events reach this impl.
        final MyGamesSupportImpl impl = new MyGamesSupportImpl(appId, mrgsHost, params);
        ((MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance()).setBase(impl);

        // One handler instance is registered under both names, so requests sent with either key
        // reach the same impl.
        DeleteProfileHandler deleteProfileHandler = new DeleteProfileHandler(impl);
        serviceImpl.registerTransferManagerDelegate("support_deleteProfile", deleteProfileHandler);
        serviceImpl.registerTransferManagerDelegate("deleteProfile", deleteProfileHandler);

        CancelProfileDeletionHandler cancelProfileDeletionHandler = new CancelProfileDeletionHandler(impl);
        serviceImpl.registerTransferManagerDelegate("support_cancelProfileDeletion", cancelProfileDeletionHandler);
        serviceImpl.registerTransferManagerDelegate("cancelProfileDeletion", cancelProfileDeletionHandler);

        // Config updates go from this module to the wrapper and then to the impl's ticket manager.
        MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(this::onRemoteConfigChanged);

        // init always reports success; no step above returns false.
        return true;
    }

    //----------------------------------------------------------------------------------------------
    // Notifications
    //----------------------------------------------------------------------------------------------

    @Override
    public void onNotificationClicked(MRGSMap data) {
        // A null map is logged and dropped before any key is read.
        if (data == null) {
            MRGSLog.vp("Notification data is null can't open " +
                    "Support notification.");
            return;
        }

        // equals is called on the constant, so a map without "ref" is just a non-match and does
        // not throw.
        if (!NOTIFICATION_NAME.equals(data.get("ref"))) {
            return;
        }

        // The url must be present and non-null, because the impl turns it into the page path it
        // hands to the notification listener.
        if (data.containsKey("url") && data.get("url") != null) {
            MRGSLog.vp("SupportModule click on support notification: " + data);
            ((MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance()).clickOnNotification(data);
        } else {
            MRGSLog.vp("Support notification does not contain ticket url information!");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // UserChangeListener
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onUserChanged(String userId) {
        ((MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance()).setUserId(userId);
    }

    /**
     * Each app start asks the impl to start or restart ticket polling for the current user.
     */
    @Override
    public void onAppStart(Activity activity) {
        ((MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance()).onAppStart(activity);
    }

    /**
     * Private target of the config listener registered in init.
     */
    private void onRemoteConfigChanged(MRGSConfig config) {
        ((MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance()).onRemoteConfigChanged(config);
    }
}
