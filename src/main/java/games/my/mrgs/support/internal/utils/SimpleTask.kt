/*
 * Runs a lambda as a TimerTask and hands the task itself to the lambda; any exception is logged
 * instead of escaping into the Timer thread.
 */
package games.my.mrgs.support.internal.utils

import games.my.mrgs.MRGSLog
import java.util.TimerTask

internal class SimpleTask(
    private val task: (SimpleTask) -> Unit
) : TimerTask() {
    /**
     * Volatile because cancel may be called on another thread than the timer thread where the
     * lambda reads this flag.
     */
    @Volatile
    var isCanceled = false
        private set

    override fun run() {
        try {
            task(this)
        } catch (e: Throwable) {
            MRGSLog.error("MyGamesSupport[SimpleTask] exception - $e", e)
        }
    }

    override fun cancel(): Boolean {
        isCanceled = true
        return super.cancel()
    }
}
