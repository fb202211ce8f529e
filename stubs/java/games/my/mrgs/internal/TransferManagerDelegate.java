// Stand-in for the host SDK core's receiver of the host server's answer to one action.
package games.my.mrgs.internal;

import games.my.mrgs.MRGSError;

import org.json.JSONObject;

public interface TransferManagerDelegate {
    void onSuccess(JSONObject request, JSONObject response);

    void onFail(JSONObject request, MRGSError error);
}
