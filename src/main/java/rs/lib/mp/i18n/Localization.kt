/*
 * translate hands back whatever string it gets, so callers pass display text.
 */
package rs.lib.mp.i18n

/** English is the only language shipped, and its texts are their own keys. */
object Localization {
    fun translate(key: String): String = key
}
