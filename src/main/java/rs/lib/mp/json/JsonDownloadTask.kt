/*
 * Runs one HTTP GET for JSON and reports its end to listeners on the main thread. start() clears
 * the previous result and error, then a daemon thread fetches the body and parses it. A non-200
 * status or any exception becomes an RsError instead. The outcome is posted to the main looper,
 * where finish() stores it, tells each listener and logs an error that no listener consumed.
 * cancel() does not stop the thread and only changes isSuccess. retry() restarts only a manual
 * task whose last run failed.
 */
package rs.lib.mp.json

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import logging.core.Logger
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskEvent

/**
 * Downloads the JSON at the URL on a background thread and dispatches its finish, as a TaskEvent,
 * to the listeners of onFinishSignal on the main thread. A cancelled task still finishes, with
 * isCancelled set.
 */
open class JsonDownloadTask(private val url: String) {
    /**
     * finish() walks a copy of this list, so a listener may remove itself, or add another, while
     * being told.
     */
    val onFinishSignal = mutableListOf<EventListener<Event>>()
    var json: JsonElement? = null
        private set
    var error: RsError? = null
        private set
    var isCancelled = false
        private set
    /**
     * This is false from start() until finish() runs on the main thread, so isSuccess stays false
     * for a running task.
     */
    private var isFinished = false

    /** A manual task is one that the user runs, and may run again after a failure with retry(). */
    private var manual = false

    /**
     * A cancelled task that downloaded fine still reports false here.
     */
    val isSuccess: Boolean
        get() = isFinished && !isCancelled && error == null

    fun setManual(manual: Boolean) {
        this.manual = manual
    }

    fun start() {
        // These are cleared before the thread starts, so a second retry() during this run finds
        // error null and does nothing.
        isFinished = false
        json = null
        error = null
        // As a daemon thread, a hanging connection does not keep the JVM alive.
        thread(isDaemon = true) {
            var result: JsonElement? = null
            var failure: RsError? = null
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    val status = connection.responseCode
                    if (status == HttpURLConnection.HTTP_OK) {
                        // The whole body is read into memory; malformed JSON throws here and is
                        // caught below as a failure.
                        result = Json.parseToJsonElement(connection.inputStream.bufferedReader().use { it.readText() })
                    } else {
                        // For example, a 404 answer gives the error "HTTP 404", and the body is
                        // not read.
                        failure = RsError("HTTP $status")
                    }
                } finally {
                    // This runs on success, on a bad status and on a read or parse exception
                    // alike.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // A refused connection or a parse error becomes the exception's toString, and
                // result stays null.
                failure = RsError(e.toString())
            }
            // Results reach the fields only on the main thread, so listeners can touch views.
            // Under a paused Robolectric looper they wait until the looper runs.
            Handler(Looper.getMainLooper()).post { finish(result, failure) }
        }
    }

    fun cancel() {
        // The thread keeps running, and finish() still fires with this flag set.
        isCancelled = true
    }

    /**
     * Runs the failed manual download again; its finish goes to the same listeners. A task that has
     * not failed, or runs again already, is left as it is.
     */
    fun retry() {
        // A background task throws IllegalStateException here, even when it failed.
        check(manual) { "Only a manual task is retried" }
        if (error != null) {
            start()
        }
    }

    private fun finish(result: JsonElement?, failure: RsError?) {
        json = result
        error = failure
        isFinished = true
        val event = TaskEvent(this)
        // Listeners run in the order they were added; each one can consume the event before the
        // log check below.
        for (listener in onFinishSignal.toList()) {
            listener.onEvent(event)
        }
        // If any listener consumed the event, the failure is not logged; it is logged as "<url>:
        // <description>".
        if (failure != null && !event.isConsumed) {
            Logger.error("$url: ${failure.description}")
        }
    }
}
