/*
 * Gives each sky and time of day its own icon number; UNSUPPORTED is the fallback for any sky not
 * recognised.
 */
package yo.lib.gl.ui.weather

/** Icon numbers, added to WidgetIcons.getIconBase(): the drawables weather_icon_0 to 7 follow this order. */
object WeatherIcon {
    const val UNSUPPORTED = 0
    const val CLEAR = 1
    const val CLEAR_NIGHT = 2
    const val PARTLY_CLOUDY = 3
    const val PARTLY_CLOUDY_NIGHT = 4
    const val OVERCAST = 5
    const val RAIN = 6
    const val SNOW = 7
}
