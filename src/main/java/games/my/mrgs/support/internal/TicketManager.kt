package games.my.mrgs.support.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.internal.functions.Provider
import games.my.mrgs.support.internal.api.MRGSSupportApi
import games.my.mrgs.support.internal.api.SupportHost
import games.my.mrgs.support.internal.tinysocket.IrrecoverableException
import games.my.mrgs.support.internal.tinysocket.WebSocketClient
import games.my.mrgs.support.internal.tinysocket.WebSocketFrame
import games.my.mrgs.support.internal.tinysocket.WebSocketListener
import games.my.mrgs.support.internal.utils.delayed
import games.my.mrgs.support.internal.utils.schedule
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Timer
import org.json.JSONObject

/**
 * Keeps one user's unread ticket count: REST polling, or the live channel when the remote config
 * enables centrifuge. start() restarts for a user; stop() closes the socket and cancels the timers.
 */
internal class TicketManager(
    private val clientId: String?,
    private val supportHost: SupportHost,
    private val api: MRGSSupportApi,
    private val credentials: Provider<List<MRGSMap>>
) : WebSocketListener {

    @Volatile
    var unreadTickets = 0
        private set

    private var centrifuge = false

    @Volatile
    private var restAttemptOnSubscribe = false
    private var userId: String? = null
    private var timer: Timer? = null
    private var client: WebSocketClient? = null
    private var connection: JSONObject? = null

    @Synchronized
    fun start(userId: String) {
        if (userId != this.userId) {
            unreadTickets = 0
        }
        stop()
        MRGSLog.d("MyGamesSupport[TicketManager] start for $userId of $clientId at ${supportHost.host}")
        this.userId = userId
        timer = Timer("MyGamesSupport-tickets", true)
        if (centrifuge) connect(0) else startPolling()
    }

    @Synchronized
    fun stop() {
        timer?.cancel()
        timer = null
        client?.disconnect()
        client = null
        userId = null
    }

    @Synchronized
    fun setCentrifugeEnabled(enabled: Boolean) {
        if (centrifuge != enabled) {
            centrifuge = enabled
            userId?.let { start(it) }
        }
    }

    fun setCanRestAttemptOnSubscribe(enabled: Boolean) {
        restAttemptOnSubscribe = enabled
    }

    private fun startPolling() {
        val user = userId ?: return
        timer?.schedule(0, POLL_PERIOD) { checkByRest(user) }
    }

    private fun checkByRest(user: String) {
        try {
            val count = api.getUnreadTickets(user, credentials.get())
            synchronized(this) {
                if (user == userId) unreadTickets = count
            }
        } catch (e: Exception) {
            MRGSLog.error("MyGamesSupport[TicketManager] unread tickets failed: $e")
        }
    }

    private fun connect(delay: Long) {
        val user = userId ?: return
        timer?.delayed(delay) {
            try {
                val answer = api.getConnection(user)
                synchronized(this) {
                    if (user == userId) {
                        connection = answer
                        client = WebSocketClient(URI(answer.getString("url")), this).also { it.connect() }
                    }
                }
            } catch (e: Exception) {
                MRGSLog.error("MyGamesSupport[TicketManager] connection failed: $e")
                synchronized(this) {
                    if (user == userId) connect(RECONNECT_DELAY)
                }
            }
        }
    }

    override fun onConnected(client: WebSocketClient) {
        val answer = synchronized(this) { if (client === this.client) connection else null } ?: return
        client.send(WebSocketFrame.text(JSONObject().put("id", CONNECT_ID).put("connect", JSONObject().put("token", answer.getString("token")))))
        client.send(WebSocketFrame.text(JSONObject().put("id", SUBSCRIBE_ID).put("subscribe", JSONObject().put("channel", answer.getString("channel")))))
    }

    @Synchronized
    override fun onDataReceived(client: WebSocketClient, data: ByteArray) {
        if (client !== this.client) return
        val message = JSONObject(String(data, StandardCharsets.UTF_8))
        val push = message.optJSONObject("push")?.optJSONObject("pub")?.optJSONObject("data")
        when {
            message.has("error") -> {
                MRGSLog.error("MyGamesSupport[TicketManager] channel error: $message")
                client.disconnect()
            }

            push != null && push.has("unread") -> unreadTickets = push.getInt("unread")
            message.optInt("id") == SUBSCRIBE_ID && restAttemptOnSubscribe -> {
                val user = userId ?: return
                timer?.delayed(0) { checkByRest(user) }
            }
        }
    }

    @Synchronized
    override fun onDisconnected(client: WebSocketClient, reason: Throwable?) {
        if (client !== this.client) return
        this.client = null
        MRGSLog.error("MyGamesSupport[TicketManager] disconnected: $reason")
        if (reason is IrrecoverableException) startPolling() else connect(RECONNECT_DELAY)
    }

    private companion object {
        const val POLL_PERIOD = 30_000L
        const val RECONNECT_DELAY = 3_000L
        const val CONNECT_ID = 1
        const val SUBSCRIBE_ID = 2
    }
}
