package games.my.mrgs.support;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.support.internal.MyGamesSupportWrapper;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

/**
 * The support feature as apps see it. getInstance() always returns the one wrapper, which the
 * module points at the real implementation once the host starts it.
 */
public abstract class MRGSMyGamesSupport {

    private static final MRGSMyGamesSupport INSTANCE = new MyGamesSupportWrapper();

    public static MRGSMyGamesSupport getInstance() {
        return INSTANCE;
    }

    public abstract String getCustomUserId();

    public abstract void setCustomUserId(String customUserId);

    public abstract void show(Activity activity);

    public abstract void show(Activity activity, MRGSMyGamesSupportWidgetConfig config);

    public abstract void show(Activity activity, Consumer<MRGSError> callback);

    public abstract void show(Activity activity, MRGSMyGamesSupportWidgetConfig config, Consumer<MRGSError> callback);

    /**
     * The callback gets the unread ticket count.
     */
    public abstract void checkTickets(BiConsumer<Integer, MRGSError> callback);

    public abstract void requestAccountDeletion(BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback);

    public abstract void cancelAccountDeletionRequest(long ticketId, Consumer<MRGSError> callback);

    public abstract void setSupportNotificationListener(MRGSMyGamesSupportNotificationListener listener);
}
