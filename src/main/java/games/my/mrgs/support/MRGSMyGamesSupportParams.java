package games.my.mrgs.support;

import games.my.mrgs.MRGSModuleParams;

/**
 * The module's params: the support host, or null for the default one.
 */
public final class MRGSMyGamesSupportParams implements MRGSModuleParams {

    private final String host;

    public MRGSMyGamesSupportParams(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
