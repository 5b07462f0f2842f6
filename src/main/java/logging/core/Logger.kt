/*
 * Sends log lines to Android's log; debug formats only when args are given, and every error goes
 * under one fixed tag.
 */
package logging.core

import android.util.Log

object Logger {
    fun debug(tag: String, format: String, vararg args: Any?) {
        Log.d(tag, if (args.isEmpty()) format else String.format(format, *args))
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun error(message: String) {
        Log.e("yo", message)
    }
}
