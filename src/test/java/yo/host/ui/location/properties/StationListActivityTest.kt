/*
 * Tests the station picker screen in Robolectric against a local WeatherServer. Each test points
 * YoServer at a fresh server and registers springfield with its own station KSPI. It then launches
 * the screen with that location and, by default, coordinates. Background downloads reach the views
 * only when the main looper is idled, so every check on loaded rows sits behind idleUntil. The
 * cases cover the title and Default row, row order and selection, the error view with retry, the
 * returned pick, each row's weather, and downloads dropped on destroy.
 */
package yo.host.ui.location.properties

import android.app.ActionBar
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import weatherserver.WeatherServer
import yo.app.R
import yo.app.idleUntil
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.server.YoServer
import yo.widget.WidgetIcons

@RunWith(RobolectricTestRunner::class)
class StationListActivityTest {
    /**
     * This is a var because the retry test swaps in a new server on the same port; tearDown stops
     * whichever one is current.
     */
    private var server = WeatherServer()

    @Before
    fun setUp() {
        YoServer.serverUrl = server.url
        // Each test re-adds springfield, which replaces the entry left by an earlier test in the
        // shared collection.
        LocationInfoCollection.add(LocationInfo("springfield", "Springfield", StationInfo("KSPI", "Capital")))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * setup() runs create, start, resume and visible in one go.
     */
    private fun launch(withCoordinates: Boolean = true) = build(withCoordinates).setup()

    private fun build(withCoordinates: Boolean = true): ActivityController<StationListActivity> {
        val intent = Intent().putExtra(StationListActivity.EXTRA_LOCATION_ID, "springfield")
        if (withCoordinates) {
            intent.putExtra(StationListActivity.EXTRA_LATITUDE_ID, 39.80)
            intent.putExtra(StationListActivity.EXTRA_LONGITUDE_ID, -89.64)
        }
        return Robolectric.buildActivity(StationListActivity::class.java, intent)
    }

    private fun Activity.list() = findViewById<ListView>(R.id.station_list)

    /**
     * Items come from the adapter, not from child views, so rows that have no view yet are counted
     * too.
     */
    private fun Activity.items() = (0 until list().count).map { list().adapter.getItem(it) as StationListActivity.Item }

    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun opensWithTheDefaultRowOnlyWhenNoCoordinatesArePassed() {
        // Without coordinates the Default row is the only one, and no list request reaches the
        // server.
        val activity = launch(withCoordinates = false).get()
        assertEquals("Springfield / Weather station", activity.title)
        // This checks that the action bar shows the up arrow.
        assertTrue(activity.actionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        val row = activity.list().getChildAt(0)
        assertEquals(1, activity.list().count)
        assertEquals("Default", row.findViewById<TextView>(R.id.title).text)
        assertTrue(row.findViewById<TextView>(R.id.summary).text.startsWith("We recommend"))
        assertTrue(server.requests.none { it.contains("station_list") })
    }

    @Test
    fun showsEachNearStationOnceAndSelectsTheOwnStation() {
        // After create alone the list is still hidden behind the progress view; the rest of the
        // lifecycle runs next.
        val controller = build().create()
        val activity = controller.get()
        assertTrue(activity.visible(R.id.progress_container))
        assertFalse(activity.visible(R.id.station_list))
        // The list shows only after the background list download posts back, which idleUntil lets
        // through.
        controller.start().resume().visible()
        idleUntil { activity.visible(R.id.station_list) }
        assertFalse(activity.visible(R.id.progress_container))
        val items = activity.items()
        assertEquals(
            listOf("Default", "Lincoln Park", "Airport Capital", "Airport Jacksonville", "Airport Decatur"),
            items.map { it.title })
        // The Default row has an empty id and a personal station keeps its "pws:" prefix. KSPI,
        // both own and near, appears once.
        assertEquals(listOf("", "pws:KILSPRIN12", "KSPI", "KIJX", "KDEC"), items.map { it.id })
        // Summaries show the bare id without the prefix; the Default row's text starts with "We
        // recommend".
        assertEquals(listOf("We recommend", "KILSPRIN12", "KSPI", "KIJX", "KDEC"), items.map { it.summary })
        // The location's own station, KSPI, sits at position 2 and becomes the selected row.
        idleUntil { activity.list().selectedItemPosition == 2 }
    }

    @Test
    fun showsTheErrorViewAndRetriesUntilTheServerAnswers() {
        // The port is kept and the server stopped, so the first list download fails and the error
        // view shows.
        val port = server.port
        server.stop()
        val activity = launch().get()
        idleUntil { activity.visible(R.id.errorView) }
        assertFalse(activity.visible(R.id.progress_container))
        assertEquals("Error", activity.findViewById<TextView>(R.id.label).text)
        assertEquals("Retry", activity.findViewById<TextView>(R.id.retryButton).text)
        // A new server takes the same port, which the screen's URL still names.
        server = WeatherServer(port = port)
        // The second click lands while the reload from the first is running. The list must still
        // end with five rows and no error view.
        repeat(2) { activity.findViewById<View>(R.id.retryButton).performClick() }
        assertTrue(activity.visible(R.id.progress_container))
        idleUntil { activity.visible(R.id.station_list) }
        assertEquals(5, activity.list().count)
        assertFalse(activity.visible(R.id.errorView))
    }

    @Test
    fun returnsThePickedStation() {
        val activity = launch().get()
        idleUntil { activity.visible(R.id.station_list) }
        // Row 1 is the personal station Lincoln Park.
        shadowOf(activity.list()).performItemClick(1)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        // Here "metar" is the provider the controller test expects for this station.
        assertEquals("metar", result.getStringExtra(StationListActivity.EXTRA_PROVIDER_ID))
        assertEquals("pws:KILSPRIN12", result.getStringExtra(StationListActivity.EXTRA_STATION_ID))
        // The returned JSON holds the bare id and a type field, not the "pws:" form the station id
        // extra carries.
        assertEquals(
            """{"id":"KILSPRIN12","name":"Lincoln Park","type":"pws","lat":39.82,"lon":-89.65}""",
            result.getStringExtra(StationListActivity.EXTRA_STATION_JSON))

        val another = launch().get()
        // Row 0 can be tapped before loading ends, because the Default row is there from the
        // start; its result carries no provider or station.
        shadowOf(another.list()).performItemClick(0)
        val defaultResult = shadowOf(another).resultIntent
        assertNull(defaultResult.getStringExtra(StationListActivity.EXTRA_PROVIDER_ID))
        assertNull(defaultResult.getStringExtra(StationListActivity.EXTRA_STATION_ID))
    }

    @Test
    fun showsEachRowsWeather() {
        val activity = launch().get()
        idleUntil { activity.visible(R.id.station_list) }
        // Rows finish one by one as their downloads post back, so this waits for all of them.
        idleUntil { activity.items().all { it.loadingWeatherFinished } }
        val base = WidgetIcons.getIconBase(null)
        val items = activity.items()
        // The last row, KDEC, fails its weather download and so has no temperature.
        assertEquals(listOf("4°", "4°", "3°", "1°", null), items.map { it.temperature })
        // The Default row shows partly cloudy, the icon base plus 3.
        assertEquals(base + WeatherIcon.PARTLY_CLOUDY, items[0].iconResId)
        assertEquals(base + WeatherIcon.OVERCAST, items[3].iconResId)
        val row = activity.list().getChildAt(2)
        assertEquals("3°", row.findViewById<TextView>(R.id.temperature).text)
        // A row's summary adds the update age in parentheses, e.g. "KSPI (12 s)".
        assertTrue(row.findViewById<TextView>(R.id.summary).text.matches(Regex("KSPI \\(\\d+ (s|min|h|d)\\)")))
        val failedRow = activity.list().getChildAt(4)
        // A failed row hides its temperature and its spinner alike.
        assertEquals(View.GONE, failedRow.findViewById<View>(R.id.temperature).visibility)
        assertEquals(View.GONE, failedRow.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun leavingTheScreenDropsTheRunningDownloads() {
        // This socket accepts no request until after destroy, so the Default row's download stays
        // pending. soTimeout limits accept to 5 s.
        val silentServer = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 5000 }
        // The download now goes to this silent socket instead of the weather server.
        YoServer.serverUrl = "http://127.0.0.1:${silentServer.localPort}/"
        val controller = launch(withCoordinates = false)
        val activity = controller.get()
        // The activity is torn down while its download is still waiting for an answer.
        controller.pause().stop().destroy()
        // Accepting and closing at once makes the download fail, so its finish is posted after
        // destroy.
        silentServer.use { it.accept().close() }
        // Idling the looper about 30 times over some 300 ms lets any posted finish reach the
        // destroyed screen.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The row is still unfinished, so the finish that came after destroy changed nothing.
        assertFalse(activity.items()[0].loadingWeatherFinished)
    }
}
