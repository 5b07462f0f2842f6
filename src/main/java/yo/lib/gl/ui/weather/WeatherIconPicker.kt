/*
 * Maps the sky text of an observation to an icon number. Only clear and partly cloudy have night
 * forms, e.g. "partly_cloudy" at night gives 4, and a null sky gives 0.
 */
package yo.lib.gl.ui.weather

import yo.lib.mp.model.weather.CurrentWeather

class WeatherIconPicker {
    fun pickForDayTime(weather: CurrentWeather, isNight: Boolean): Int = when (weather.sky) {
        "clear" -> if (isNight) WeatherIcon.CLEAR_NIGHT else WeatherIcon.CLEAR
        "partly_cloudy" -> if (isNight) WeatherIcon.PARTLY_CLOUDY_NIGHT else WeatherIcon.PARTLY_CLOUDY
        "overcast" -> WeatherIcon.OVERCAST
        "rain" -> WeatherIcon.RAIN
        "snow" -> WeatherIcon.SNOW
        else -> WeatherIcon.UNSUPPORTED
    }
}
