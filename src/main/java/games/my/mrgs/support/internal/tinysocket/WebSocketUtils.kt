/*
 * Opens a plain or TLS socket for a ws or wss URI and performs the HTTP Upgrade handshake. The
 * socket is returned only after the response passes the status, header and accept-key checks, and
 * any failure closes it before rethrowing. The other helpers read fixed-width big-endian lengths
 * and read or skip exact byte counts from a stream. They throw EOFException when the stream ends
 * early.
 */
package games.my.mrgs.support.internal.tinysocket

import android.os.Build
import games.my.mrgs.utils.MRGSStreamUtils
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.Scanner
import java.util.regex.Matcher
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal object WebSocketUtils {
    /**
     * Compared as an exact string with the Sec-WebSocket-Accept response header.
     */
    private const val SERVER_MAGIC = "Mvk06rdmAgKXtpxPyioaKttw864="
    /**
     * Sent unchanged as Sec-WebSocket-Key on every handshake, so the matching accept value is
     * fixed as well.
     */
    private const val CLIENT_MAGIC = "ICAgICAgdGVzdCAgICAgIA=="
    private const val CONNECT_TIMEOUT = 30000
    /**
     * Upper bounds for reading the response headers (bytes) and an error body (characters).
     */
    private const val HANDSHAKE_HEADER_LIMIT = 131072
    private const val HANDSHAKE_BODY_LIMIT = 131072

    @JvmField
    val EMPTY_PAYLOAD = ByteArray(0)

    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun handshake(url: URI): Socket {
        val port: Int
        // An unknown scheme throws here, before the try, so no socket exists yet that would need
        // closing.
        val socket: Socket = when (url.scheme) {
            "ws" -> {
                // -1 means the URI has no explicit port, so the scheme default is used.
                port =  if (url.port != -1) url.port else 80
                Socket()
            }
            "wss" -> {
                port = if (url.port != -1) url.port else 443
                SSLSocketFactory.getDefault().createSocket()
            }
            else -> {
                throw IllegalArgumentException("Unsupported websocket protocol: ${url.scheme}")
            }
        }
        var responseHeaderSize = 0
        // Any failure from here on is caught, the socket is closed and the error rethrown, so the
        // caller owns the socket only when it is returned.
        try {
            socket.connect(InetSocketAddress(url.host, port), CONNECT_TIMEOUT)
            // An SSL socket checks the certificate chain but not that it was issued for this host.
            if (socket is SSLSocket && !HttpsURLConnection.getDefaultHostnameVerifier().verify(url.host, socket.session)) {
                throw SSLPeerUnverifiedException("Certificate is not valid for ${url.host}")
            }
            socket.tcpNoDelay = true
            val input = socket.getInputStream()
            //get an output stream from the socket
            val output = socket.getOutputStream()
            //write HTTP request
            val websocketHandshake = buildString {
                // An empty path becomes "/", and the raw query is appended with its "?" only when
                // present.
                append("GET ").append(url.rawPath.ifEmpty { "/" }).append(url.rawQuery?.let { "?$it" } ?: "").append(" HTTP/1.1\r\n")
                append("Host: ").append(url.authority).append("\r\n")
                append("Origin: ").append(url.scheme).append("://").append(url.host).append("\r\n")
                append("Upgrade: websocket\r\n")
                append("Connection: Upgrade\r\n")
                append("Sec-WebSocket-Version: 13\r\n")
                append("Sec-WebSocket-Key: ").append(CLIENT_MAGIC).append("\r\n")
                append("\r\n")
            }
            output.write(websocketHandshake.toByteArray(StandardCharsets.US_ASCII))
            output.flush()
            // read the response headers up to the terminating empty line
            var prev = -1
            val baos = ByteArrayOutputStream()
            val cr = '\r'.code
            val lf = '\n'.code
            var counter = 0
            // counter counts CRLF pairs in a row, and two mark the blank line that ends the
            // headers. For "OK\r\n\r\n" it reaches 1 at the first LF and 2 at the second. Any byte
            // other than CR right after an LF resets it.
            while (counter < 2) {
                // Checked before each read, so at most the limit plus one byte is read.
                if (responseHeaderSize > HANDSHAKE_HEADER_LIMIT) throw IrrecoverableException("Header size limit exceeded: $responseHeaderSize+")
                val curr = input.read()
                if (curr == -1) throw EOFException()
                baos.write(curr)
                if (prev == cr && curr == lf) {
                    counter++
                }
                if (prev == lf && curr != cr) {
                    counter = 0
                }
                prev = curr
                responseHeaderSize++
            }
            // Group 1 is the status code and group 2 the header lines. matches() requires the
            // whole buffer to fit this shape.
            val headerPattern = Pattern.compile("HTTP/1.\\d (\\d+) .+\r\n((.+\r\n)+)\r\n")
            val headerResponse = String(baos.toByteArray(), StandardCharsets.ISO_8859_1)
            val headerMatcher: Matcher = headerPattern.matcher(headerResponse)
            if (!headerMatcher.matches()) throw IrrecoverableException("Invalid handshake response received: $headerResponse")
            val responseCodeText = checkNotNull(headerMatcher.group(1))
            val headersText = checkNotNull(headerMatcher.group(2))
            val responseCode = responseCodeText.toInt()
            // Names are kept exactly as sent, and a repeated name keeps its last value. Values
            // lose surrounding whitespace and control characters.
            val headers = headersText.split(Regex("\r\n")).dropLastWhile { it.isEmpty() }
                .associate {
                    val index = it.indexOf(':')
                    it.substring(0, index) to it.substring(index + 1).trim { c -> c <= ' ' }
                }
            // The upgrade succeeds only with status 101 and non-empty Upgrade, Connection and
            // Sec-WebSocket-Accept headers. Any other response takes the error path.
            val isUpgraded = responseCode == 101 && !headers["Upgrade"].isNullOrEmpty() && !headers["Connection"].isNullOrEmpty() && !headers["Sec-WebSocket-Accept"].isNullOrEmpty()
            if (isUpgraded) {
                if (headers["Sec-WebSocket-Accept"] != SERVER_MAGIC) throw IrrecoverableException("Websocket magic check failed")
                if (socket.isInputShutdown || socket.isOutputShutdown) {
                    throw IOException("websocket connection failed (socket shutdown)")
                }
                return socket
            } else {
                // Reads what follows the headers, up to HANDSHAKE_BODY_LIMIT characters, and puts
                // at most 100 of them into the exception message. When nothing matches, the
                // message shows ''.
                val bodyPattern = Pattern.compile("(.+)$")
                val scanner = Scanner(BufferedInputStream(socket.getInputStream())).useDelimiter("\\A")
                val webResponse = scanner.findWithinHorizon(bodyPattern, HANDSHAKE_BODY_LIMIT) ?: "''"
                throw IOException("""
                     Upgrade failed
                     code: $responseCode
                     headers: $headers
                     error: ${webResponse.substring(0, webResponse.length.coerceAtMost(100))}
                    """.trimIndent())
            }
        } catch (e: Throwable) {
            MRGSStreamUtils.closeSilently(socket)
            throw e
        }
    }

    @Throws(IOException::class)
    fun readUnsignedShort(input: InputStream, buf: ByteArray): Int {
        val bytesRead = readNBytes(input, buf, 1, Short.SIZE_BYTES)
        if (bytesRead < Short.SIZE_BYTES) throw EOFException()
        buf[0] = 0
        return toBigInt(buf, 0, Short.SIZE_BYTES + 1).toInt()
    }

    @Throws(IOException::class)
    fun readInteger(input: InputStream, buf: ByteArray): Int {
        val bytesRead = readNBytes(input, buf, 0, Long.SIZE_BYTES)
        if (bytesRead < Long.SIZE_BYTES) throw EOFException()
        return toBigInt(buf, 0, Long.SIZE_BYTES).toInt()
    }

    fun toBigInt(buf: ByteArray, off: Int, len: Int): BigInteger {
        // API 33 and later read the range in place, while older versions get a copied range. Both
        // forms read big-endian two's complement.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) BigInteger(buf, off, len) else BigInteger(buf.copyOfRange(off, off + len))
    }

    @Throws(IOException::class)
    fun readNBytes(s: InputStream, b: ByteArray, off: Int, len: Int): Int {
        var n = 0
        while (n < len) {
            val count = s.read(b, off + n, len - n)
            if (count < 0) break
            n += count
        }
        return n
    }

    @Throws(IOException::class)
    fun skipNBytes(s: InputStream, payloadLength: Long) {
        var n = payloadLength
        while (n > 0) {
            val nx = s.skip(n)
            if (nx in 1..n) {
                n -= nx
            } else if (nx == 0L) { // no bytes skipped
                if (s.read() == -1) throw EOFException() else n--
            } else { // skipped negative or too many bytes
                throw IrrecoverableException("Unable to skip exactly")
            }
        }
    }
}
