/*
 * A request id with no entry gives null, which resolveProviderId then replaces with its default.
 */
package yo.lib.mp.model.location

/** A location, its own weather station (or null) and the provider it names for each request id. */
class LocationInfo(val id: String, val name: String, var stationInfo: StationInfo? = null) {
    val providerIds = HashMap<String, String>()

    fun getProviderId(requestId: String): String? = providerIds[requestId]
}
