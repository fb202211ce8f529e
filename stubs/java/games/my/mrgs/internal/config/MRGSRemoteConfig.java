// Stand-in for the host SDK core's remote config: the host calls update, the listeners hear it.
package games.my.mrgs.internal.config;

import games.my.mrgs.utils.optional.Consumer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MRGSRemoteConfig {
    private static final MRGSRemoteConfig INSTANCE = new MRGSRemoteConfig();

    private final List<Consumer<MRGSConfig>> listeners = new CopyOnWriteArrayList<>();

    public static MRGSRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void addOnUpdateConfigListener(Consumer<MRGSConfig> listener) {
        listeners.add(listener);
    }

    public void update(MRGSConfig config) {
        for (Consumer<MRGSConfig> listener : listeners) {
            listener.accept(config);
        }
    }
}
