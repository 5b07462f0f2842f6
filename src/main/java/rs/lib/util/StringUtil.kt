/*
 * Compares with null awareness: two nulls are equal, null and any text are not.
 */
package rs.lib.util

object StringUtil {
    fun isEqual(a: String?, b: String?): Boolean = a == b
}
