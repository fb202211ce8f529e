/*
 * Implements the support API: opening the support widget, reporting unread tickets, requesting
 * account deletion or cancelling it, and routing support notification clicks to a listener. A
 * TicketManager runs only while a user id can be resolved and the widget is closed. It is stopped
 * when the widget opens and restarted when it closes, when the custom or service user id changes,
 * and on app start. Concurrent deletion and cancel requests are merged: the first caller sends the
 * API request, later callers wait in a list, and the SupportApiResultListener callbacks deliver
 * one result to every waiting callback on the UI thread.
 */
package games.my.mrgs.support.internal;

import android.app.Activity;
import android.app.AlertDialog;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportNotificationListener;
import games.my.mrgs.support.MRGSMyGamesSupportParams;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetPage;
import games.my.mrgs.support.internal.api.MRGSSupportApi;
import games.my.mrgs.support.internal.api.MRGSSupportApiImpl;
import games.my.mrgs.support.internal.api.SupportApiResultListener;
import games.my.mrgs.support.internal.api.SupportHost;
import games.my.mrgs.support.internal.common.CredentialsProvider;
import games.my.mrgs.support.internal.ui.support.MyGamesSupportActivity;
import games.my.mrgs.support.internal.ui.support.UiCallbackProxy;
import games.my.mrgs.support.internal.utils.ActivityUtils;
import games.my.mrgs.support.internal.utils.LocalizationUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MyGamesSupportImpl extends MRGSMyGamesSupport implements SupportApiResultListener {

    private static final String TAG = "MyGamesSupportImpl";

    private final SupportHost supportHost;
    private final TicketManager ticketManager;
    private final MRGSSupportApi api;
    /**
     * Callbacks waiting for the deletion request in flight; a non-empty list means a request is
     * already pending. Guarded by synchronizing on the list itself.
     */
    private final List<BiConsumer<MRGSMyGamesSupportTicket, MRGSError>> deleteProfileCallbacks = new ArrayList<>();
    /**
     * Waiting callbacks keyed by ticket id; an empty or absent list means no cancel request is
     * pending for that ticket. Entries are cleared but never removed.
     */
    private final Map<Long, List<Consumer<MRGSError>>> cancelProfileDeletionCallbacks = new HashMap<>();

    /**
     * Takes precedence over the service user id in getCurrentUserId.
     */
    private String customUserId;
    private MRGSMyGamesSupportNotificationListener notificationListener;

    /**
     * Last notification click received while no listener was set; a later click overwrites it.
     */
    private MRGSMap notificationData = null;
    /**
     * True while the support activity is open; startOrRestartTicketManager does nothing while it
     * is set.
     */
    private boolean isSupportOpened = false;

    /* package */
    MyGamesSupportImpl(String clientId, MRGSHost mrgsHost, MRGSMyGamesSupportParams params) {
        supportHost = new SupportHost(params != null ? params.getHost() : null);
        RestClient restClient = new RestClient();
        api = new MRGSSupportApiImpl(clientId, mrgsHost, supportHost, restClient);

        Provider<List<MRGSMap>> mrgsCredentialsCache = CredentialsProvider.newProvider();
        ticketManager = new TicketManager(clientId, supportHost, api, mrgsCredentialsCache);
    }

    public SupportHost getSupportHost() {
        return supportHost;
    }

    /**
     * Uses the custom id first, then the service user id, treating empty strings as absent. For
     * example, custom "" and service "42" give "42"; if both are empty the result is null and the
     * ticket manager is stopped.
     */
    private String getCurrentUserId() {
        String currentUserId = getCustomUserId();
        if (MRGSStringUtils.isNotEmpty(currentUserId)) {
            return currentUserId;
        }

        currentUserId = MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isNotEmpty(currentUserId)) {
            return currentUserId;
        }

        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // MRGSMyGamesSupport
    // ---------------------------------------------------------------------------------------------

    @Override
    public String getCustomUserId() {
        MRGSLog.function();
        return customUserId;
    }

    @Override
    public void setCustomUserId(String customUserId) {
        MRGSLog.function();
        this.customUserId = customUserId;
        // A new custom id restarts polling right away; clearing it falls back to the service user
        // id, or stops polling when there is none.
        startOrRestartTicketManager();
    }

    /* package */
    void onMrgsUserIdChanged() {
        startOrRestartTicketManager();
    }

    @Override
    public void show(Activity activity) {
        MRGSLog.function();
        show(activity, null, null);
    }

    @Override
    public void show(Activity activity, MRGSMyGamesSupportWidgetConfig config) {
        MRGSLog.function();
        show(activity, config, null);
    }

    @Override
    public void show(Activity activity, Consumer<MRGSError> callback) {
        MRGSLog.function();
        show(activity, null, callback);
    }

    @Override
    public void show(Activity activity, MRGSMyGamesSupportWidgetConfig config, Consumer<MRGSError> callback) {
        MRGSLog.function();

        // A null config is replaced with a default instance, because showInternal reads
        // isShowErrorDialog and the localization from it.
        if (config == null) {
            config = MRGSMyGamesSupportWidgetConfig.newInstance();
        }

        showInternal(activity, config, callback);
    }

    private void showInternal(Activity activity, MRGSMyGamesSupportWidgetConfig config,
                              Consumer<MRGSError> callback) {
        MRGSLog.function();

        // A null activity throws here, before the network check, so no callback is invoked.
        Preconditions.checkNotNull(activity, "Activity cannot be null");

        // When offline, error 1022 goes to the dialog (if the config allows it) and to the
        // callback. The activity is not opened and the ticket manager keeps its state.
        if (!DeviceUtils.isNetworkAvailable()) {
            MRGSError error = new MRGSError(1022, "No internet connection.");
            if (config.isShowErrorDialog()) {
                showErrorDialog(activity, config, error);
            }

            if (callback != null) {
                callback.accept(error);
            }

            return;
        }

        // Polling stops before the flag is set, and the flag then blocks any restart until the
        // widget reports that it closed.
        ticketManager.stop();
        isSupportOpened = true;
        MyGamesSupportActivity.show(activity, config, new UiCallbackProxy() {
            @Override
            public void onClosed(MRGSError error) {
                // The flag must be cleared before the restart call, or startOrRestartTicketManager
                // would skip the restart.
                isSupportOpened = false;
                startOrRestartTicketManager();

                // The dialog appears only on an error; after a normal close the callback receives
                // null.
                if ((error != null) && config.isShowErrorDialog()) {
                    showErrorDialog(activity, config, error);
                }

                if (callback != null) {
                    callback.accept(error);
                }
            }
        });
    }

    private void showErrorDialog(Activity activity, MRGSMyGamesSupportWidgetConfig config, MRGSError error) {
        MRGSLog.error(TAG + "#showErrorDialog with error: " + error);
        // The activity may have been finished by the time the widget closes; the dialog is then
        // skipped, but the caller still invokes its callback.
        if (ActivityUtils.isDestroyedOrFinished(activity)) {
            MRGSLog.error(TAG + "#showErrorDialog couldn't show dialog because activity is null or destroyed");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(LocalizationUtils.getErrorDialogTitle(activity, config.getLocalization()));
        builder.setMessage(LocalizationUtils.getErrorDialogMessage(activity, config.getLocalization()));
        builder.setPositiveButton(LocalizationUtils.getErrorDialogButton(activity, config.getLocalization()),
                (dialog, which) -> dialog.dismiss());

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void checkTickets(BiConsumer<Integer, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "Callback cannot be null.");

        // The count is read on the UI thread and always delivered with a null error.
        MRGSThreadUtil.runOnUiThread(() -> {
            final int unreadTickets = ticketManager.getUnreadTickets();
            callback.accept(unreadTickets, null);
        });
    }

    @Override
    public void requestAccountDeletion(BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback) {
        MRGSLog.function();

        // Only the service user id is checked here, not the custom id; when it is empty the
        // callback receives error 1010 and no request is sent.
        String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            callback.accept(null, new MRGSError(1010, "User wasn't set."));
            return;
        }

        // The OpenUDID arrives asynchronously, and the request is made from its callback with the
        // user id captured here.
        MRGSDevice.getInstance().getOpenUDID((String openUdid) -> requestAccountDeletion(userId, openUdid, callback));
    }

    private void requestAccountDeletion(final String userId, final String openUdid,
                                        BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback) {

        // Only the caller that finds the list empty sends deleteProfile; later callers just append
        // and share the same result when onRequestAccountDeletion fires.
        synchronized (deleteProfileCallbacks) {
            if (deleteProfileCallbacks.isEmpty()) {
                deleteProfileCallbacks.add(callback);
                api.deleteProfile(userId, openUdid);
            } else {
                deleteProfileCallbacks.add(callback);
            }
        }
    }

    @Override
    public void cancelAccountDeletionRequest(long ticketId, Consumer<MRGSError> callback) {
        MRGSLog.function();
        String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            callback.accept(new MRGSError(1010, "User wasn't set."));
            return;
        }

        // The checks run in order, user id first and then the ticket id, so a ticket id of 0 gives
        // error 1021 only once a user is set.
        if (ticketId <= 0) {
            callback.accept(new MRGSError(1021, "ticketId cannot be zero or negative."));
            return;
        }

        // Requests are merged per ticket: a second cancel for ticket 7 waits for the first, while
        // a cancel for ticket 8 sends its own request.
        synchronized (cancelProfileDeletionCallbacks) {
            List<Consumer<MRGSError>> apiCallbacks = cancelProfileDeletionCallbacks.get(ticketId);
            if (apiCallbacks == null) {
                apiCallbacks = new ArrayList<>();
                cancelProfileDeletionCallbacks.put(ticketId, apiCallbacks);
            }

            if (apiCallbacks.isEmpty()) {
                apiCallbacks.add(callback);
                api.cancelProfileDeletion(userId, ticketId);
            } else {
                apiCallbacks.add(callback);
            }
        }
    }

    @Override
    public void setSupportNotificationListener(MRGSMyGamesSupportNotificationListener listener) {
        // Setting a listener replays a saved click at once; setting null only clears the listener
        // and keeps any saved data.
        notificationListener = listener;

        if (notificationData != null) {
            sendOrSaveNotificationData(notificationData);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // SupportApiResultListener
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onRequestAccountDeletion(MRGSMyGamesSupportTicket ticket, MRGSError error) {
        synchronized (deleteProfileCallbacks) {
            // The list is copied and cleared inside the lock, so a request made after this point
            // sends a new API call instead of joining a finished one.
            final List<BiConsumer<MRGSMyGamesSupportTicket, MRGSError>> callbackList = new ArrayList<>(deleteProfileCallbacks);
            deleteProfileCallbacks.clear();

            MRGSThreadUtil.runOnUiThread(() -> {
                for (BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback : callbackList) {
                    callback.accept(ticket, error);
                }
            });
        }
    }

    @Override
    public void onCancelAccountDeletion(long ticketId, MRGSError error) {
        synchronized (cancelProfileDeletionCallbacks) {
            List<Consumer<MRGSError>> callbackList = cancelProfileDeletionCallbacks.get(ticketId);
            // A result for a ticket that has no waiting callbacks is ignored.
            if (callbackList == null || callbackList.isEmpty()) {
                return;
            }

            // Copy and clear work as in onRequestAccountDeletion, so the next cancel for this
            // ticket sends a fresh request.
            List<Consumer<MRGSError>> finalCallbackList = new ArrayList<>(callbackList);
            callbackList.clear();

            MRGSThreadUtil.runOnUiThread(() -> {
                for (Consumer<MRGSError> callback : finalCallbackList) {
                    callback.accept(error);
                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Notifications
    // ---------------------------------------------------------------------------------------------

    public void clickOnNotification(MRGSMap data) {
        sendOrSaveNotificationData(data);
    }

    /**
     * With no listener the click is saved for setSupportNotificationListener; otherwise it is
     * delivered and the saved slot is cleared.
     */
    private void sendOrSaveNotificationData(MRGSMap data) {
        if (notificationListener == null) {
            notificationData = data;
        } else {
            String notificationUrl = getUrlNotificationData(data);
            MRGSLog.d("MyGamesSupport send page url: " + notificationUrl);
            notificationListener.onReceiveShowIntentForPage(MRGSMyGamesSupportWidgetPage.makeCustomPath(notificationUrl));
            notificationData = null;
        }
    }

    private String getUrlNotificationData(MRGSMap data) {
        String url = String.valueOf(data.get("url"));
        // Remove the "/#" marker from the url
        return url.contains("/#") ? url.replace("/#", "") : url;
    }

    /* package */
    void onAppStart(Activity activity) {
        startOrRestartTicketManager();
    }

    /* package */
    void onRemoteConfigChanged(MRGSConfig config) {
        // Both remote flags go straight to the ticket manager on every config update.
        ticketManager.setCentrifugeEnabled(config.isSupportCentrifugeEnable());
        ticketManager.setCanRestAttemptOnSubscribe(config.canRestAttemptsOnSubscribe());
    }

    private void startOrRestartTicketManager() {
        // While the widget is open this does nothing; the widget's onClosed calls it again.
        if (!isSupportOpened) {
            String currentUserId = getCurrentUserId();
            if (MRGSStringUtils.isNotEmpty(currentUserId)) {
                ticketManager.start(currentUserId);
            } else {
                ticketManager.stop();
            }
        }
    }
}
