/*
 * Holds global settings read when a weather download URL is built; Params keeps its keys in
 * insertion order.
 */
package yo.lib.mp.model.server

object YoServer {
    /** The weather server's address, a setting: the tests and the start point it at this machine. */
    var serverUrl = ""
    var clientId = "android"

    /** Extra query parameters for the server; a key may have no value. */
    val params = Params()

    class Params : LinkedHashMap<String, String?>() {
        fun keys(): Set<String> = keys
    }
}
