/*
 * Holds the parameters of one weather download. A WeatherDownloadTask reads provider and station
 * once, when it builds its URL, so later setter calls do not change a task already made.
 */
package yo.lib.mp.model.weather

class WeatherRequest(val locationId: String, val requestId: String, providerId: String?) {
    private var provider = providerId
    private var station: String? = null
    var purpose: String? = null
    var background = false

    val providerId: String?
        get() = provider
    val stationId: String?
        get() = station

    fun setProviderId(id: String?) {
        provider = id
    }

    fun setStationId(id: String?) {
        station = id
    }
}
