/*
 * Turns a weather request into a download task. The URL is fixed once, when the task is built,
 * from the server settings and the request's fields at that moment. Later changes to the request
 * or to serverUrl do not reach this task.
 */
package yo.lib.mp.model.weather

import java.net.URLEncoder
import rs.lib.mp.json.JsonDownloadTask
import yo.lib.mp.model.server.YoServer

/** Downloads the weather that the request asks for; a background request is not a manual task. */
class WeatherDownloadTask(val request: WeatherRequest) : JsonDownloadTask(buildUrl(request)) {
    init {
        setManual(!request.background)
    }

    companion object {
        /**
         * This runs in the superclass constructor call, before init, so it uses only its argument
         * and YoServer.
         */
        private fun buildUrl(request: WeatherRequest): String {
            val builder = StringBuilder(YoServer.serverUrl)
            builder.append("?request=" + encode(request.requestId))
            builder.append("&location=" + encode(request.locationId))
            request.providerId?.let { builder.append("&provider=" + encode(it)) }
            // Values are URL-encoded, so "pws:KILSPRIN12" is sent as "pws%3AKILSPRIN12". Provider
            // aeris with station KIJX gives
            // "&provider=aeris&station=KIJX&output=json&cid=android".
            request.stationId?.let { builder.append("&station=" + encode(it)) }
            builder.append("&output=json&cid=" + YoServer.clientId)
            return builder.toString()
        }

        private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
    }
}
