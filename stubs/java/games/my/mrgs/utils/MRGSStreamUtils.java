// Stand-in for the host SDK core's stream helpers.
package games.my.mrgs.utils;

import java.io.Closeable;
import java.io.IOException;

public final class MRGSStreamUtils {
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
