package games.my.mrgs.support.internal.tinysocket

import java.io.IOException

/**
 * A failure that connecting again will not mend, such as a server that fails the handshake check.
 */
internal class IrrecoverableException(message: String) : IOException(message)
