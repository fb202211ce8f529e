package games.my.mrgs.support.internal;

import games.my.mrgs.support.MRGSMyGamesSupportParams;

/**
 * The module's part of the host's integration check: the params that the module started with.
 */
public final class SupportDiagnostic {

    private MRGSMyGamesSupportParams params;

    public void setParams(MRGSMyGamesSupportParams params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "SupportDiagnostic(host=" + (params != null ? params.getHost() : "default") + ")";
    }
}
