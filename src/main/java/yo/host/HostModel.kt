/*
 * Owns the weather manager, which ensureReady() creates once. Reading it before that throws
 * UninitializedPropertyAccessException.
 */
package yo.host

import yo.lib.mp.model.weather.WeatherManager

class HostModel {
    lateinit var weatherManager: WeatherManager
        private set

    /** Makes the weather manager that the weather requests use, once. */
    fun ensureReady() {
        if (!::weatherManager.isInitialized) {
            weatherManager = WeatherManager()
        }
    }
}
