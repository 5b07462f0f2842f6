/*
 * Parses one observation from server JSON. Each readJson call resets all three fields, so a key
 * missing from the new JSON clears its old value.
 */
package yo.lib.mp.model.weather

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/** The current observation: temperature in °C (NaN when unknown), sky, and update time. */
class CurrentWeather {
    var temperature = Float.NaN
    var sky: String? = null
    val updateTime = Moment()

    fun readJson(json: JsonObject) {
        // A missing or non-numeric value, e.g. "warm", gives NaN, which WeatherUtil then shows as
        // null.
        temperature = JsonUtil.getString(json, "temperature")?.toFloatOrNull() ?: Float.NaN
        sky = JsonUtil.getString(json, "sky")
        // A text that is not an ISO-8601 instant makes Instant.parse throw out of readJson; no
        // time key gives 0.
        updateTime.value = JsonUtil.getString(json, "time")?.let { Instant.parse(it).toEpochMilli() } ?: 0L
    }

    /** A time in ms since the epoch, 0 when unknown. */
    class Moment {
        var value = 0L
    }
}
