// Stand-in for the host SDK core's host server client: POSTs {"action","params"} to the server's
// /transfer off the main thread and hands the answer to the delegate registered for that action.
package games.my.mrgs.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.internal.api.RestClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.json.JSONObject;

public final class MRGSHost {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private final String serverUrl;
    private final Function<String, TransferManagerDelegate> delegates;
    private final RestClient restClient = new RestClient();

    MRGSHost(String serverUrl, Function<String, TransferManagerDelegate> delegates) {
        this.serverUrl = serverUrl;
        this.delegates = delegates;
    }

    public void send(String action, JSONObject params) {
        EXECUTOR.execute(() -> {
            TransferManagerDelegate delegate = delegates.apply(action);
            JSONObject response;
            try {
                response = restClient.post(serverUrl + "/transfer", new JSONObject(Map.of("action", action, "params", params)));
            } catch (IOException e) {
                if (delegate != null) {
                    delegate.onFail(params, new MRGSError(-1, e.toString()));
                }
                return;
            }
            if (delegate != null) {
                delegate.onSuccess(params, response);
            }
        });
    }
}
