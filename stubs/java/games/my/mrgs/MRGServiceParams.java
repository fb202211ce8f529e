// Stand-in for the host SDK core's service params: the app id and the host server's URL (a setting).
package games.my.mrgs;

public final class MRGServiceParams {
    private final String appId;
    private final String serverUrl;

    public MRGServiceParams(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
