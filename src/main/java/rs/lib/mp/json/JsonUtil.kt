/*
 * Gives null-tolerant lookups: a missing key, a value of another kind, or JSON null gives null. A
 * number primitive comes back as its text, e.g. "39.82".
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object JsonUtil {
    fun getJsonElement(json: JsonObject, key: String): JsonElement? = json[key]

    fun getString(json: JsonObject, key: String): String? = (json[key] as? JsonPrimitive)?.contentOrNull

    fun getJsonObject(json: JsonObject, key: String): JsonObject? = json[key] as? JsonObject
}
