// Stand-in for the host SDK core's string helpers.
package games.my.mrgs.utils;

public final class MRGSStringUtils {
    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }
}
