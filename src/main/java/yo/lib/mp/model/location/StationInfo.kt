/*
 * Builds stations from server JSON and marks personal stations through their id, so isPws tells
 * them apart without a separate type field.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/** A weather station; a personal one's id is "pws:" + its raw id. */
class StationInfo(val id: String?, val name: String?) {
    val isPws: Boolean
        get() = id?.startsWith("pws:") == true

    companion object {
        /** Null when the JSON has no id. */
        fun fromJson(json: JsonObject): StationInfo? {
            val id = JsonUtil.getString(json, "id") ?: return null
            // For example, {"id":"KILSPRIN12","type":"pws"} gives "pws:KILSPRIN12"; any other or
            // missing type keeps the id bare.
            val prefix = if (JsonUtil.getString(json, "type") == "pws") "pws:" else ""
            return StationInfo(prefix + id, JsonUtil.getString(json, "name"))
        }
    }
}
