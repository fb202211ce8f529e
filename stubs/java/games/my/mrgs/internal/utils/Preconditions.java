// Stand-in for the host SDK core's argument checks.
package games.my.mrgs.internal.utils;

public final class Preconditions {
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
