/*
 * Gives the wall-clock time in milliseconds since the epoch.
 */
package rs.lib.mp.time

object TimeUtil {
    fun now(): Long = System.currentTimeMillis()
}
