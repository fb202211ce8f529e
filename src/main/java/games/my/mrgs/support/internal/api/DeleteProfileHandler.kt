package games.my.mrgs.support.internal.api

import games.my.mrgs.MRGSError
import games.my.mrgs.internal.TransferManagerDelegate
import games.my.mrgs.support.MRGSMyGamesSupportTicket
import org.json.JSONObject

/**
 * The host's answer to "support_deleteProfile": {"ticket":{...}} or {"error":{"code","message"}}.
 */
class DeleteProfileHandler(private val listener: SupportApiResultListener) : TransferManagerDelegate {

    override fun onSuccess(request: JSONObject, response: JSONObject) {
        val ticket = response.optJSONObject("ticket")
        if (ticket != null) {
            listener.onRequestAccountDeletion(MRGSMyGamesSupportTicket(ticket.getLong("id"), ticket.optString("status")), null)
        } else {
            listener.onRequestAccountDeletion(null, response.toSupportError())
        }
    }

    override fun onFail(request: JSONObject, error: MRGSError) {
        listener.onRequestAccountDeletion(null, error)
    }
}

internal fun JSONObject.toSupportError(): MRGSError {
    val error = optJSONObject("error") ?: return MRGSError(-1, "Unexpected answer: $this")
    return MRGSError(error.optInt("code"), error.optString("message"))
}
