/*
 * Finds which provider a location names for a request, falling back to "metar"; an unknown
 * location id throws from LocationInfoCollection.get.
 */
package yo.lib.mp.model.weather

import yo.lib.mp.model.location.LocationInfoCollection

class WeatherManager {
    /** The provider that the location names for the request, or null. */
    fun getProviderId(locationId: String, requestId: String): String? =
        LocationInfoCollection.get(locationId).getProviderId(requestId)

    fun resolveProviderId(locationId: String, requestId: String): String =
        getProviderId(locationId, requestId) ?: "metar"
}
