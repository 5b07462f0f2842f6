/*
 * Holds one Host, created eagerly, which owns the app's single HostModel.
 */
package yo.host

class Host private constructor() {
    val model = HostModel()

    companion object {
        private val instance = Host()

        fun geti(): Host = instance
    }
}
