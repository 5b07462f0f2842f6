/*
 * Holds the rows of a station list: a plain item with id and title, and a station item that adds
 * its provider, station, summary, current-location mark, and the weather and age set once
 * downloaded.
 */
package yo.host.ui.weather

import yo.lib.mp.model.location.StationInfo

open class ListItem(val id: String, val title: String)

class StationItem(id: String, title: String, val providerId: String, var stationInfo: StationInfo?) :
    ListItem(id, title) {
    var weatherSummary: String? = null
    var isCurrentLocationInList = false
    var weatherInfo: WeatherInfo? = null
        private set
    var updateAgeText: String? = null
        private set

    fun setWeather(info: WeatherInfo) {
        weatherInfo = info
    }

    fun setUpdateAge(age: String) {
        updateAgeText = age
    }
}

class WeatherInfo {
    var temperature: String? = null
    /**
     * Holds a drawable id, the icon base plus a WeatherIcon number, and stays 0 until assigned.
     */
    var iconId = 0
}
