package games.my.mrgs.support.internal.api

import games.my.mrgs.MRGSMap
import java.io.IOException
import org.json.JSONObject

/**
 * The support servers. Account deletion calls go through the host and answer the
 * SupportApiResultListener; the unread-ticket calls block and answer directly.
 */
interface MRGSSupportApi {
    fun deleteProfile(userId: String, openUdid: String)

    fun cancelProfileDeletion(userId: String, ticketId: Long)

    @Throws(IOException::class)
    fun getUnreadTickets(userId: String, credentials: List<MRGSMap>): Int

    /**
     * The live channel of the user: {"url", "token", "channel"}.
     */
    @Throws(IOException::class)
    fun getConnection(userId: String): JSONObject
}
