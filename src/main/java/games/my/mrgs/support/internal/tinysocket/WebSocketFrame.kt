/*
 * Serializes outgoing WebSocket frames to a stream. Factory functions build text, ping, pong and
 * close frames from strings, JSON or raw bytes. A frame holds an opcode, a byte array and a count
 * of bytes to send. writeTo emits the header byte, the length encoding from toByteArray and the
 * masking key, then that many payload bytes, and flushes.
 */
package games.my.mrgs.support.internal.tinysocket

import java.io.DataOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * payloadLength may be smaller than payload.size, and only that many bytes are sent.
 */
internal class WebSocketFrame(val opcode: Opcode, private val payload: ByteArray, private val payloadLength: Int) {

    @Throws(IOException::class)
    fun writeTo(output: DataOutputStream) {
        // The high bit is FIN, so every frame goes out unfragmented, and the low bits carry the
        // opcode; TEXT gives 0x81.
        output.write(0b1000_0000 or (opcode.code.toInt() and 0xFF))
        // Picks the RFC 6455 length form. A length up to 125 fits in one byte, while 2 or 8 bytes
        // follow a 126 or 127 marker. A length of 300 takes the 2-byte form.
        val extendedLengthBytes = when {
            payloadLength <= 125 -> 1
            payloadLength <= 65535 -> 2
            else -> 8
        }

        val extendedBytes = toByteArray(payloadLength, extendedLengthBytes)

        when (extendedLengthBytes) {
            // The high bit on the length byte marks the frame as masked, as client frames must be.
            1 -> output.write(0b1000_0000 or (extendedBytes[0].toInt() and 0xFF))
            2 -> {
                output.write(0b1000_0000 or 126)
                output.write(extendedBytes)
            }

            else -> {
                output.write(0b1000_0000 or 127)
                output.write(extendedBytes)
            }
        }
        // zero masking key
        output.writeInt(0)
        output.write(payload, 0, payloadLength)
        output.flush()
    }

    /**
     * Writes payloadLength big-endian into bytesSize bytes. For 300 with 2 bytes, the shifts are 8
     * then 0, giving 0x01, 0x2C. Widening to Long keeps the 56-bit shift of the 8-byte form from
     * wrapping, which an Int shift would do.
     */
    private fun toByteArray(payloadLength: Int, bytesSize: Int): ByteArray {
        val bytes = ByteArray(bytesSize)
        var shifts = bytesSize * 8 - 8
        for (i in 0 until bytesSize) {
            bytes[i] = (payloadLength.toLong() ushr shifts).toByte()
            shifts -= 8
        }
        return bytes
    }

    override fun toString(): String {
        // Only text payloads are decoded, using the platform default charset over the whole array.
        val chunk = if (opcode == Opcode.TEXT) String(payload) else "omitted"
        return "WebsocketFrame(opcode=$opcode, payload=$chunk, length=$payloadLength)"
    }

    enum class Opcode(val code: Byte) {
        CONTINUATION(0x0),
        TEXT(0x1),
        BINARY(0x2),
        CONNECTION_CLOSE(0x8),
        PING(0x9),
        PONG(0xA);
    }

    companion object {
        fun text(payload: String): WebSocketFrame {
            // The length is the UTF-8 byte count, not the character count, so "é" gives 2.
            val bytes = payload.toByteArray(StandardCharsets.UTF_8)
            return WebSocketFrame(Opcode.TEXT, bytes, bytes.size)
        }

        fun text(payload: JSONObject): WebSocketFrame {
            return text(payload.toString())
        }

        fun ping(payload: String = "ping"): WebSocketFrame {
            val bytes = payload.toByteArray(StandardCharsets.UTF_8)
            return WebSocketFrame(Opcode.PING, bytes, bytes.size)
        }

        /**
         * Lets a received buffer be echoed back with only its filled part sent.
         */
        fun pong(payload: ByteArray, payloadLength: Int): WebSocketFrame {
            return WebSocketFrame(Opcode.PONG, payload, payloadLength)
        }

        fun close(payload: ByteArray): WebSocketFrame {
            return WebSocketFrame(Opcode.CONNECTION_CLOSE, payload, payload.size)
        }
    }
}
