package games.my.mrgs.support.internal.tinysocket

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import games.my.mrgs.utils.MRGSStreamUtils
import games.my.mrgs.support.internal.utils.obtainAsyncMessage
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread

/**
 * One connection. connect() handshakes and then reads frames on a thread of its own; frames are
 * written in order from a handler thread. The listener hears onDisconnected once, with null after
 * a close from the server, or with the failure.
 */
internal class WebSocketClient(private val url: URI, private val listener: WebSocketListener) {

    private val writerThread = HandlerThread("tinysocket-writer").apply { start() }
    private val writer = Handler(writerThread.looper, ::handleMessage)

    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var disconnected = false

    fun connect() {
        thread(name = "tinysocket-reader") {
            var reason: Throwable? = null
            try {
                val connected = WebSocketUtils.handshake(url)
                socket = connected
                if (disconnected) throw IOException("Disconnected while connecting")
                listener.onConnected(this)
                read(connected.getInputStream())
            } catch (e: Throwable) {
                reason = e
                MRGSStreamUtils.closeSilently(socket)
            }
            disconnect()
            listener.onDisconnected(this, reason)
        }
    }

    fun send(frame: WebSocketFrame) {
        writer.obtainAsyncMessage(WRITE, frame).sendToTarget()
    }

    /**
     * Closes the socket once the frames sent before are written.
     */
    fun disconnect() {
        disconnected = true
        writer.obtainAsyncMessage(DISCONNECT).sendToTarget()
    }

    private fun handleMessage(message: Message): Boolean {
        val current = socket
        when (message.what) {
            WRITE -> try {
                current?.let { (message.obj as WebSocketFrame).writeTo(DataOutputStream(BufferedOutputStream(it.getOutputStream()))) }
            } catch (e: IOException) {
                // The reader then fails and reports the disconnect.
                MRGSStreamUtils.closeSilently(current)
            }

            DISCONNECT -> {
                MRGSStreamUtils.closeSilently(current)
                writerThread.quitSafely()
            }
        }
        return true
    }

    private fun read(input: InputStream) {
        val buffer = ByteArray(Long.SIZE_BYTES)
        while (true) {
            val head = input.read()
            val lengthByte = input.read()
            if (head == -1 || lengthByte == -1) throw EOFException()
            val length = when (val shortLength = lengthByte and 0x7F) {
                126 -> WebSocketUtils.readUnsignedShort(input, buffer)
                127 -> WebSocketUtils.readInteger(input, buffer)
                else -> shortLength
            }
            when (WebSocketFrame.Opcode.values().firstOrNull { it.code.toInt() == head and 0x0F }) {
                WebSocketFrame.Opcode.TEXT, WebSocketFrame.Opcode.BINARY -> listener.onDataReceived(this, readPayload(input, length))
                WebSocketFrame.Opcode.PING -> send(WebSocketFrame.pong(readPayload(input, length), length))
                WebSocketFrame.Opcode.CONNECTION_CLOSE -> {
                    send(WebSocketFrame.close(readPayload(input, length)))
                    return
                }

                else -> WebSocketUtils.skipNBytes(input, length.toLong())
            }
        }
    }

    private fun readPayload(input: InputStream, length: Int): ByteArray {
        val payload = ByteArray(length)
        if (WebSocketUtils.readNBytes(input, payload, 0, length) < length) throw EOFException()
        return payload
    }

    private companion object {
        const val WRITE = 1
        const val DISCONNECT = 2
    }
}
