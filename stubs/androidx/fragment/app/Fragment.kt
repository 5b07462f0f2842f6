// Stand-in for androidx.fragment's Fragment (not served here): the app uses it only as a type.
package androidx.fragment.app

/**
 * No members or lifecycle, unlike androidx's Fragment.
 */
open class Fragment
