package games.my.mrgs.support.internal.api

import games.my.mrgs.MRGSMap
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.api.RestClient
import org.json.JSONArray
import org.json.JSONObject

class MRGSSupportApiImpl(
    private val clientId: String?,
    private val mrgsHost: MRGSHost,
    private val supportHost: SupportHost,
    private val restClient: RestClient
) : MRGSSupportApi {

    override fun deleteProfile(userId: String, openUdid: String) {
        val params = JSONObject().put("clientId", clientId).put("userId", userId).put("openUdid", openUdid)
        mrgsHost.send("support_deleteProfile", params)
    }

    override fun cancelProfileDeletion(userId: String, ticketId: Long) {
        val params = JSONObject().put("clientId", clientId).put("userId", userId).put("ticketId", ticketId)
        mrgsHost.send("support_cancelProfileDeletion", params)
    }

    override fun getUnreadTickets(userId: String, credentials: List<MRGSMap>): Int {
        val body = JSONObject().put("client_id", clientId).put("user_id", userId)
            .put("credentials", JSONArray(credentials.map { JSONObject(it as Map<*, *>) }))
        return restClient.post(supportHost.unreadTicketsUrl, body).getInt("unread")
    }

    override fun getConnection(userId: String): JSONObject {
        return restClient.post(supportHost.connectionUrl, JSONObject().put("client_id", clientId).put("user_id", userId))
    }
}
