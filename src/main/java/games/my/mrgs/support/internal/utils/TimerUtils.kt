/*
 * Wraps an action in a SimpleTask, schedules it on this Timer, and returns the task so callers can
 * cancel it.
 */
package games.my.mrgs.support.internal.utils

import java.util.Timer

internal fun Timer.schedule(
    delay: Long,
    period: Long,
    action: (SimpleTask) -> Unit
): SimpleTask {
    val task = SimpleTask(action)
    // Fixed-delay repetition: each period is measured from the actual start of the previous run.
    schedule(task, delay, period)
    return task
}

internal fun Timer.delayed(delay: Long, action: (SimpleTask) -> Unit): SimpleTask {
    val task = SimpleTask(action)
    schedule(task, delay)
    return task
}
