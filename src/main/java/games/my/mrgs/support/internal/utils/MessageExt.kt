/*
 * Builds a Handler message flagged asynchronous, so looper synchronization barriers do not delay
 * its delivery.
 */
package games.my.mrgs.support.internal.utils

import android.os.Handler
import android.os.Message

fun Handler.obtainAsyncMessage(what: Int, data: Any? = null): Message {
    val message = obtainMessage(what, data)
    message.isAsynchronous = true

    return message
}
