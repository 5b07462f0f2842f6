/*
 * A global debug switch, off by default, that tests turn on briefly.
 */
package rs.lib.mp

object RsDebug {
    var enabled = false
}
