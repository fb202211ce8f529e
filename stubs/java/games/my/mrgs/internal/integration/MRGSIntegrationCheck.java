// Stand-in for the host SDK core's integration check: one diagnostic instance per class.
package games.my.mrgs.internal.integration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MRGSIntegrationCheck {
    private static final Map<Class<?>, Object> DIAGNOSTICS = new ConcurrentHashMap<>();

    public static <T> T getDiagnosticInfo(Class<T> type) {
        return type.cast(DIAGNOSTICS.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(key + " has no public no-arg constructor", e);
            }
        }));
    }
}
