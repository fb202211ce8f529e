/*
 * Callbacks a WebSocketClient invokes on connection, on each received payload, and on
 * disconnection with an optional cause.
 */
package games.my.mrgs.support.internal.tinysocket

import org.json.JSONException

internal interface WebSocketListener {
    @Throws(JSONException::class)
    fun onConnected(client: WebSocketClient)
    fun onDataReceived(client: WebSocketClient, data: ByteArray)
    fun onDisconnected(client: WebSocketClient, reason: Throwable?)
}
