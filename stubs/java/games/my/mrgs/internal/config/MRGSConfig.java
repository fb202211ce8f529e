// Stand-in for the host SDK core's remote config values that the support module reads.
package games.my.mrgs.internal.config;

public final class MRGSConfig {
    private final boolean supportCentrifugeEnable;
    private final boolean restAttemptsOnSubscribe;

    public MRGSConfig(boolean supportCentrifugeEnable, boolean restAttemptsOnSubscribe) {
        this.supportCentrifugeEnable = supportCentrifugeEnable;
        this.restAttemptsOnSubscribe = restAttemptsOnSubscribe;
    }

    public boolean isSupportCentrifugeEnable() {
        return supportCentrifugeEnable;
    }

    public boolean canRestAttemptsOnSubscribe() {
        return restAttemptsOnSubscribe;
    }
}
