/*
 * Truncates down to the unit, so 86399 gives "23 h"; a negative age stays in seconds, e.g. "-5 s".
 */
package rs.lib.mp.time

object TimeFormat {
    /** A short text of an age in seconds, in its largest whole unit, e.g. 125 gives "2 min". */
    fun formatElapsed(seconds: Long): String = when {
        seconds < 60 -> "$seconds s"
        seconds < 3600 -> "${seconds / 60} min"
        seconds < 86400 -> "${seconds / 3600} h"
        else -> "${seconds / 86400} d"
    }
}
