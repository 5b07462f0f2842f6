/*
 * Adding the same id again replaces the earlier location; get() throws IllegalStateException for
 * an unknown id.
 */
package yo.lib.mp.model.location

/** The app's locations in memory, by id. */
object LocationInfoCollection {
    private val infos = HashMap<String, LocationInfo>()

    fun add(info: LocationInfo) {
        infos[info.id] = info
    }

    fun get(id: String): LocationInfo = checkNotNull(infos[id]) { "Unknown location $id" }
}
