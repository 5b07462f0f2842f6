// A small working replacement of the app's weather server, which can't be had here. It serves, on a
// port of 127.0.0.1, the stations near a point ("station_list") and a station's current observation
// ("current") from a data file of stations and locations. The tests and the start run it in-process.
package weatherserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class WeatherServer(dataFile: File = File("stubs/stations.json"), port: Int = 0) {
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val stations = data.getValue("stations").jsonArray.map { it.jsonObject }
    private val locations = data.getValue("locations").jsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The query of each request, as it came. */
    val requests = CopyOnWriteArrayList<String>()
    val port: Int
        get() = server.address.port
    val url: String
        get() = "http://127.0.0.1:$port/"

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery ?: ""
            requests.add(query)
            val params = query.split("&").associate {
                decode(it.substringBefore("=")) to decode(it.substringAfter("=", ""))
            }
            val answer = runCatching { answer(params) }.getOrNull()
            val body = (answer ?: "{\"error\":\"can't answer\"}").toByteArray()
            exchange.sendResponseHeaders(if (answer == null) 400 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(params: Map<String, String>): String? = when (params["request"]) {
        "station_list" -> stationList(params.getValue("lat").toDouble(), params.getValue("lon").toDouble())
        "current" -> current(params["station"], params["location"])
        else -> null
    }

    /** The stations within NEAR_KM of the point, nearest first; one station alone comes as an object. */
    private fun stationList(lat: Double, lon: Double): String {
        val near = stations.map { it to distanceKm(it, lat, lon) }.filter { it.second <= NEAR_KM }
            .sortedBy { it.second }.map { JsonObject(it.first - "weather") }
        return JsonObject(mapOf("station" to if (near.size == 1) near[0] else JsonArray(near))).toString()
    }

    /** The station's observation; with no station, that of the station nearest the location. */
    private fun current(stationId: String?, locationId: String?): String? {
        val station = if (stationId != null) {
            stations.firstOrNull { appId(it) == stationId }
        } else {
            val location = locations[locationId]?.jsonObject ?: return null
            stations.minByOrNull { distanceKm(it, number(location, "lat"), number(location, "lon")) }
        }
        val weather = station?.get("weather") ?: return null
        return JsonObject(mapOf("weather" to weather)).toString()
    }

    /** The id the app gives the station: "pws:" + id for a personal one. */
    private fun appId(station: JsonObject): String {
        val id = station.getValue("id").jsonPrimitive.content
        return if (station["type"]?.jsonPrimitive?.content == "pws") "pws:$id" else id
    }

    private fun number(json: JsonObject, key: String) = json.getValue(key).jsonPrimitive.double

    private fun distanceKm(station: JsonObject, lat: Double, lon: Double): Double {
        val lat1 = Math.toRadians(number(station, "lat"))
        val lat2 = Math.toRadians(lat)
        val dLon = Math.toRadians(lon - number(station, "lon"))
        val a = sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
        return 2 * EARTH_RADIUS_KM * asin(sqrt(a))
    }

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

    companion object {
        const val NEAR_KM = 100.0
        const val EARTH_RADIUS_KM = 6371.0
    }
}
