/*
 * Formats a current temperature in whole degrees.
 */
package yo.lib.mp.model.weather

import kotlin.math.roundToInt

object WeatherUtil {
    /** The rounded temperature, e.g. "3°", or "3°C" with the unit; null when unknown. */
    fun formatTemperature(weather: CurrentWeather, withUnit: Boolean): String? {
        if (weather.temperature.isNaN()) return null
        // roundToInt rounds halves upward, so 3.5 gives "4°" and -3.5 gives "-3°".
        return weather.temperature.roundToInt().toString() + if (withUnit) "°C" else "°"
    }
}
