/*
 * Provides the public support singleton as a stable facade that forwards every API call to a base
 * object. The base starts as a fake and is replaced by the real impl during module init. The
 * module's internal hooks (notification click, app start, config change and user change) reach the
 * base only when it is a MyGamesSupportImpl; while the fake is installed they are dropped, so a
 * notification click is not saved for later.
 */
package games.my.mrgs.support.internal;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportNotificationListener;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.internal.api.SupportHost;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

public final class MyGamesSupportWrapper extends MRGSMyGamesSupport {

    /**
     * Receives all calls until setBase installs the impl.
     */
    private MRGSMyGamesSupport base = new MyGamesSupportFake();

    /* package */
    void setBase(MRGSMyGamesSupport base) {
        // Every later call, public or internal, is forwarded to the new base.
        this.base = base;
    }

    /**
     * Returns the real impl's host, or a new default-constructed SupportHost while the fake is
     * installed.
     */
    public SupportHost getSupportHost() {
        if (base instanceof MyGamesSupportImpl) {
            return ((MyGamesSupportImpl) base).getSupportHost();
        }

        return new SupportHost();
    }

    // ---------------------------------------------------------------------------------------------
    // MRGSMyGamesSupport
    // ---------------------------------------------------------------------------------------------

    @Override
    public String getCustomUserId() {
        return base.getCustomUserId();
    }

    @Override
    public void setCustomUserId(String customUserId) {
        base.setCustomUserId(customUserId);
    }

    @Override
    public void show(Activity activity) {
        base.show(activity);
    }

    @Override
    public void show(Activity activity, MRGSMyGamesSupportWidgetConfig config) {
        base.show(activity, config);
    }

    @Override
    public void show(Activity activity, Consumer<MRGSError> callback) {
        base.show(activity, callback);
    }

    @Override
    public void show(Activity activity, MRGSMyGamesSupportWidgetConfig config, Consumer<MRGSError> callback) {
        base.show(activity, config, callback);
    }

    @Override
    public void checkTickets(BiConsumer<Integer, MRGSError> callback) {
        base.checkTickets(callback);
    }

    @Override
    public void requestAccountDeletion(BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback) {
        base.requestAccountDeletion(callback);
    }

    @Override
    public void cancelAccountDeletionRequest(long ticketId, Consumer<MRGSError> callback) {
        base.cancelAccountDeletionRequest(ticketId, callback);
    }

    @Override
    public void setSupportNotificationListener(MRGSMyGamesSupportNotificationListener listener) {
        base.setSupportNotificationListener(listener);
    }

    // ---------------------------------------------------------------------------------------------
    // Notifications
    // ---------------------------------------------------------------------------------------------

    public void clickOnNotification(MRGSMap data) {
        // Logs which implementation currently backs the facade, which shows whether the click will
        // be handled or dropped.
        MRGSLog.d("MyGamesSupport is: " + base.getClass().getSimpleName());
        if (base instanceof MyGamesSupportImpl) {
            ((MyGamesSupportImpl) base).clickOnNotification(data);
        }
    }

    /* package */
    void onAppStart(Activity activity) {
        // Only the real impl reacts; with the fake installed an app start has no effect.
        if (base instanceof MyGamesSupportImpl) {
            ((MyGamesSupportImpl) base).onAppStart(activity);
        }
    }

    void onRemoteConfigChanged(MRGSConfig config) {
        // Config changes that arrive before the impl is installed are not stored or replayed.
        if (base instanceof MyGamesSupportImpl) {
            ((MyGamesSupportImpl) base).onRemoteConfigChanged(config);
        }
    }

    /**
     * Signals the impl to resolve the current user id again and restart or stop ticket polling.
     */
    public void setUserId(String userId) {
        if (base instanceof MyGamesSupportImpl) {
            ((MyGamesSupportImpl) base).onMrgsUserIdChanged();
        }
    }
}
