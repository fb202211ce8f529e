// Stand-in for the host SDK core's listener of user changes.
package games.my.mrgs.internal.users;

public interface UserChangeListener {
    void onUserChanged(String userId);
}
