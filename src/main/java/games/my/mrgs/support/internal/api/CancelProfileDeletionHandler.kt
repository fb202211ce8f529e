package games.my.mrgs.support.internal.api

import games.my.mrgs.MRGSError
import games.my.mrgs.internal.TransferManagerDelegate
import org.json.JSONObject

/**
 * The host's answer to "support_cancelProfileDeletion"; the ticket id comes from the request.
 */
class CancelProfileDeletionHandler(private val listener: SupportApiResultListener) : TransferManagerDelegate {

    override fun onSuccess(request: JSONObject, response: JSONObject) {
        val error = if (response.has("ticket")) null else response.toSupportError()
        listener.onCancelAccountDeletion(request.optLong("ticketId"), error)
    }

    override fun onFail(request: JSONObject, error: MRGSError) {
        listener.onCancelAccountDeletion(request.optLong("ticketId"), error)
    }
}
