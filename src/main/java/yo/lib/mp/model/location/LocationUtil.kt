/*
 * Writes degrees with four decimals and a dot whatever the locale, e.g. -89.64 gives "-89.6400".
 */
package yo.lib.mp.model.location

import java.util.Locale

object LocationUtil {
    fun formatCoordinate(degrees: Double): String = String.format(Locale.US, "%.4f", degrees)
}
