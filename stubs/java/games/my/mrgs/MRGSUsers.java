// Stand-in for the host SDK core's users: the current user id that the host sets.
package games.my.mrgs;

public final class MRGSUsers {
    private static final MRGSUsers INSTANCE = new MRGSUsers();

    private volatile String currentUserId;

    public static MRGSUsers getInstance() {
        return INSTANCE;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(String userId) {
        currentUserId = userId;
    }
}
