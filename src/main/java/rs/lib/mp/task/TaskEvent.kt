/*
 * Hands the finished task to listeners; consume() only ever sets the flag and never clears it.
 */
package rs.lib.mp.task

import rs.lib.mp.event.Event
import rs.lib.mp.json.JsonDownloadTask

/**
 * The finish of a task. A listener that handles the task's error consumes the event, so the task
 * does not log it.
 */
class TaskEvent(val task: JsonDownloadTask) : Event() {
    var isConsumed = false
        private set

    fun consume() {
        isConsumed = true
    }
}
