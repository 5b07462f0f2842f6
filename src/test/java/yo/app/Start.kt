/*
 * Drives the station picker by hand with -D properties. It starts a WeatherServer over a data file
 * and points YoServer at it. It registers the location with an optional own station, then builds
 * the extras once. Those extras go first to a real StationListActivity, whose rows, error view and
 * tapped result are printed. Then they go to a bare StationListController, whose states and item
 * weather are printed. The server is stopped whatever happens.
 */
package yo.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import weatherserver.WeatherServer
import yo.host.ui.landscape.view.state.LoadState
import yo.host.ui.location.properties.StationListActivity
import yo.host.ui.weather.StationListController
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.server.YoServer

/**
 * The start, not a test: an Android screen has no main, so Robolectric hosts it. It runs the weather
 * server replacement, the screen and then the controller on the input given as -D properties, and
 * prints what they show (see the README).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * An empty value, as from -Dname=, counts as unset, so defaults apply.
     */
    private fun input(name: String): String? = System.getProperty(name)?.takeIf { it.isNotEmpty() }

    @Test
    fun run() {
        // Without -Ddata, the file path is relative to the working directory.
        val server = WeatherServer(File(input("data") ?: "stubs/stations.json"))
        // This has to happen before any task exists, because each download fixes its URL when
        // built.
        YoServer.serverUrl = server.url
        val locationId = checkNotNull(input("location")) { "-Dlocation=<id> is needed" }
        // The station name defaults to its id; without -Dstation the location has no station of
        // its own.
        val station = input("station")?.let { StationInfo(it, input("stationName") ?: it) }
        LocationInfoCollection.add(LocationInfo(locationId, input("name") ?: locationId, station))
        val extras = Bundle()
        extras.putString(StationListActivity.EXTRA_LOCATION_ID, locationId)
        // Coordinates are put only when given; a non-number throws NumberFormatException. Without
        // both, the screen shows only the Default row and asks the server for no list.
        input("lat")?.let { extras.putDouble(StationListActivity.EXTRA_LATITUDE_ID, it.toDouble()) }
        input("lon")?.let { extras.putDouble(StationListActivity.EXTRA_LONGITUDE_ID, it.toDouble()) }
        // An unset property gives false; only "true", in any case, gives true.
        extras.putBoolean(StationListActivity.EXTRA_IS_NIGHT, input("night").toBoolean())
        // The finally stops the server even when the screen or the controller throws, so its port
        // is released.
        try {
            showScreen(extras)
            runController(extras)
        } finally {
            server.stop()
        }
    }

    private fun showScreen(extras: Bundle) {
        // setup() drives create, start, resume and visible, so loading has begun when this
        // returns.
        val activity = Robolectric.buildActivity(StationListActivity::class.java, Intent().putExtras(extras)).setup().get()
        val list = activity.findViewById<ListView>(R.id.station_list)
        val errorView = activity.findViewById<View>(R.id.errorView)
        // This is a lambda, so each call reads the rows as they are then, since they are replaced
        // once the list loads.
        val rows = { (0 until list.childCount).map { list.getChildAt(it) } }
        // This waits for either the error view, or a visible list in which every row has finished
        // its weather. After about 5 s it fails.
        idleUntil {
            errorView.visibility == View.VISIBLE ||
                list.visibility == View.VISIBLE && rows().all { (it.tag as StationListActivity.Item).loadingWeatherFinished }
        }
        println("Screen: " + activity.title)
        // After the error view there is no list to tap, so -Dtap is ignored.
        if (errorView.visibility == View.VISIBLE) {
            println("  error view: " + activity.findViewById<TextView>(R.id.label).text + " [" +
                activity.findViewById<TextView>(R.id.retryButton).text + "]")
            return
        }
        for (row in rows()) {
            val temperature = row.findViewById<TextView>(R.id.temperature)
            // A row whose weather failed or is missing shows "-" for temperature and icon.
            val shown = temperature.visibility == View.VISIBLE
            val icon = (row.tag as StationListActivity.Item).iconResId
            println("  " + row.findViewById<TextView>(R.id.title).text + " | " + row.findViewById<TextView>(R.id.summary).text +
                " | " + (if (shown) temperature.text else "-") + " | " +
                (if (row.findViewById<ImageView>(R.id.weather_icon).visibility == View.VISIBLE) iconName(icon) else "-"))
        }
        // Without -Dtap the screen part ends here; a non-number throws NumberFormatException.
        val tap = input("tap")?.toInt() ?: return
        // The click goes through the list's item-click listener, which sets the activity's result,
        // as the activity test's returnsThePickedStation shows.
        shadowOf(list).performItemClick(tap)
        val result = shadowOf(activity).resultIntent
        println("Tapped row $tap: result code " + shadowOf(activity).resultCode)
        // Extras the result lacks print as null, as for the Default row's provider and station.
        for (key in listOf(StationListActivity.EXTRA_PROVIDER_ID, StationListActivity.EXTRA_STATION_ID, StationListActivity.EXTRA_STATION_JSON)) {
            println("  $key = " + result.getStringExtra(key))
        }
    }

    private fun runController(extras: Bundle) {
        val controller = StationListController(extras)
        // The listener lambda writes this variable, and the wait below reads it.
        var state: LoadState? = null
        controller.setStateListener {
            state = it
            println("Controller state: $it")
        }
        controller.loadStationsAsync()
        // This waits for the first final state; a controller without coordinates reports SUCCESS
        // at once.
        idleUntil { state == LoadState.SUCCESS || state == LoadState.ERROR }
        for (item in controller.getStationItems()) {
            // Each call starts a download on its own thread; results come back through the main
            // looper.
            controller.requestWeather(item)
        }
        // Not all items must get weather: a station whose download fails keeps weatherInfo null
        // and prints "-".
        idleUntil(mustHold = false) { controller.getStationItems().all { it.weatherInfo != null } }
        for (item in controller.getStationItems()) {
            val weather = item.weatherInfo
            println("  " + item.title + " | " + item.weatherSummary + " | " + item.providerId +
                (if (item.isCurrentLocationInList) " | current" else "") + " | " + (weather?.temperature ?: "-") +
                " | " + (weather?.let { iconName(it.iconId) } ?: "-") + " | " + (item.updateAgeText ?: "-"))
        }
    }

    /**
     * Turns a drawable id into its resource entry name; by WeatherIcon's order, base plus OVERCAST
     * is weather_icon_5.
     */
    private fun iconName(resId: Int) = RuntimeEnvironment.getApplication().resources.getResourceEntryName(resId)
}
