package games.my.mrgs.support.internal;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportNotificationListener;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Stands in for the real implementation until the host starts the module: every call is logged
 * and every callback gets an error.
 */
final class MyGamesSupportFake extends MRGSMyGamesSupport {

    private static final String NOT_INITIALIZED = "MyGamesSupport module is not initialized. Was MRGService started?";

    private static MRGSError notInitialized() {
        MRGSLog.error(NOT_INITIALIZED);
        return new MRGSError(1000, NOT_INITIALIZED);
    }

    @Override
    public String getCustomUserId() {
        notInitialized();
        return null;
    }

    @Override
    public void setCustomUserId(String customUserId) {
        notInitialized();
    }

    @Override
    public void show(Activity activity) {
        show(activity, null, null);
    }

    @Override
    public void show(Activity activity, MRGSMyGamesSupportWidgetConfig config) {
        show(activity, config, null);
    }

    @Override
    public void show(Activity activity, Consumer<MRGSError> callback) {
        show(activity, null, callback);
    }

    @Override
    public void show(Activity activity, MRGSMyGamesSupportWidgetConfig config, Consumer<MRGSError> callback) {
        MRGSError error = notInitialized();
        if (callback != null) {
            callback.accept(error);
        }
    }

    @Override
    public void checkTickets(BiConsumer<Integer, MRGSError> callback) {
        callback.accept(0, notInitialized());
    }

    @Override
    public void requestAccountDeletion(BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback) {
        callback.accept(null, notInitialized());
    }

    @Override
    public void cancelAccountDeletionRequest(long ticketId, Consumer<MRGSError> callback) {
        callback.accept(notInitialized());
    }

    @Override
    public void setSupportNotificationListener(MRGSMyGamesSupportNotificationListener listener) {
        notInitialized();
    }
}
