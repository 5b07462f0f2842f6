/*
 * Tests StationListController without any activity, from a Bundle that uses the raw extra keys.
 * Every state it reports is recorded in one list per test, so counts add up across loads within a
 * test. load() builds a controller and starts loading it. With coordinates it waits for two
 * states, PROGRESS and then SUCCESS or ERROR, from the background list download. Without
 * coordinates, SUCCESS comes at once and no request is sent.
 */
package yo.host.ui.weather

import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.RsDebug
import weatherserver.WeatherServer
import yo.app.awaitPost
import yo.app.idleUntil
import yo.host.ui.landscape.view.state.LoadState
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.server.YoServer
import yo.widget.WidgetIcons

@RunWith(RobolectricTestRunner::class)
class StationListControllerTest {
    /**
     * A fresh server is made for each test, and tearDown stops it.
     */
    private val server = WeatherServer()
    private val ownStation = StationInfo("KSPI", "Capital")
    /**
     * States from several load() calls in one test land here together, so later waits count on
     * from earlier ones.
     */
    private val states = mutableListOf<LoadState>()

    @Before
    fun setUp() {
        YoServer.serverUrl = server.url
        LocationInfoCollection.add(LocationInfo("springfield", "Springfield", ownStation))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun load(
        locationId: String = "springfield",
        withCoordinates: Boolean = true,
        latitude: Double = 39.80,
        longitude: Double = -89.64
    ): StationListController {
        val bundle = Bundle()
        // The keys are written out here rather than read from the activity's constants.
        bundle.putString("extraLocationId", locationId)
        if (withCoordinates) {
            bundle.putDouble("extraLatitudeId", latitude)
            bundle.putDouble("extraLongitudeId", longitude)
        }
        val controller = StationListController(bundle)
        controller.setStateListener { states.add(it) }
        controller.loadStationsAsync()
        // Without coordinates nothing is waited for, since the single SUCCESS has already been
        // reported.
        if (withCoordinates) idleUntil { states.size == 2 }
        return controller
    }

    @Test
    fun offersOnlyTheOwnStationWithoutCoordinates() {
        // The own station KSPI is the only item; its summary is the bare id.
        val airport = load(withCoordinates = false).getStationItems().single()
        assertEquals(listOf(LoadState.SUCCESS), states)
        assertEquals(listOf("KSPI", "Airport Capital", "KSPI"), listOf(airport.id, airport.title, airport.weatherSummary))
        assertTrue(server.requests.isEmpty())

        LocationInfoCollection.add(LocationInfo("home", "Home", StationInfo("pws:KILSPRIN12", "Lincoln Park")))
        val pws = load("home", withCoordinates = false).getStationItems().single()
        // The summary drops the "pws:" prefix, while id and title keep the station's own values.
        assertEquals(listOf("pws:KILSPRIN12", "Lincoln Park", "KILSPRIN12"), listOf(pws.id, pws.title, pws.weatherSummary))

        LocationInfoCollection.add(LocationInfo("field", "Field"))
        // A location without a station of its own gives an empty list, still with SUCCESS.
        assertTrue(load("field", withCoordinates = false).getStationItems().isEmpty())
    }

    @Test
    fun listsTheOwnStationFirstThenEachNearStationOnce() {
        val controller = load()
        // This starts a second load after the first has finished.
        controller.loadStationsAsync()
        // The second load's finish is now queued on the main looper but has not run.
        awaitPost()
        // A third load starts while that finish waits, so the queued finish adds no state of its
        // own.
        controller.loadStationsAsync()
        idleUntil { states.size == 5 }
        val items = controller.getStationItems()
        // Trace: load gives PROGRESS and SUCCESS, each reload adds PROGRESS, and only the last
        // reload adds SUCCESS, five states in all.
        assertEquals(listOf(LoadState.PROGRESS, LoadState.SUCCESS, LoadState.PROGRESS, LoadState.PROGRESS, LoadState.SUCCESS), states)
        // The own station comes first; KSPI, though near too, is not listed twice.
        assertEquals(listOf("KSPI", "pws:KILSPRIN12", "KIJX", "KDEC"), items.map { it.id })
        assertEquals(listOf("Airport Capital", "Lincoln Park", "Airport Jacksonville", "Airport Decatur"), items.map { it.title })
        // Each near station has its own provider; KIJX uses aeris.
        assertEquals(listOf("metar", "metar", "aeris", "metar"), items.map { it.providerId })
        assertEquals(listOf(true, false, false, false), items.map { it.isCurrentLocationInList })
        // The item holds a copy of the own station, not the instance given to the location.
        assertNotSame(ownStation, items[0].stationInfo)
        assertEquals("KSPI", items[0].stationInfo!!.id)
    }

    @Test
    fun sendsBareParameterKeysAndTakesASingleStationObject() {
        YoServer.params["units"] = "metric"
        // A null value is sent as a bare key, and keys go in insertion order, giving
        // "&units=metric&debug".
        YoServer.params["debug"] = null
        try {
            // These coordinates make the server answer with one station object instead of a list;
            // it still becomes an item after KSPI.
            val items = load(latitude = 64.50, longitude = -165.41).getStationItems()
            // With coordinates the controller sends exactly one request, and the parameters end
            // its URL.
            assertTrue(server.requests.single().endsWith("&units=metric&debug"))
            assertEquals(listOf("KSPI", "PAOM"), items.map { it.id })
        } finally {
            YoServer.params.clear()
        }
    }

    @Test
    fun fallsBackToTheOwnStationWhenTheServerFails() {
        // Every list download now fails, so the load ends in ERROR.
        server.stop()
        val items = load().getStationItems()
        // Even after ERROR, the own station is still offered.
        assertEquals(listOf(LoadState.PROGRESS, LoadState.ERROR), states)
        assertEquals(listOf("KSPI"), items.map { it.id })
    }

    @Test
    fun selectsAndDeselectsAStation() {
        val controller = load()
        val told = mutableListOf<String>()
        // The item listener gets every item whose state changes.
        controller.setItemListener { told.add(it.id) }
        controller.selectStation("pws:KILSPRIN12")
        // Selecting tells first the previously current item, then the new one.
        assertEquals(listOf("KSPI", "pws:KILSPRIN12"), told)
        assertEquals(listOf(false, true, false, false), controller.getStationItems().map { it.isCurrentLocationInList })
        assertEquals("pws:KILSPRIN12", controller.getSelectedStationId())
        // A changed selection reports that a refresh is needed.
        assertTrue(controller.isRefreshNeeded())
        controller.deselectStation()
        assertTrue(controller.getStationItems().none { it.isCurrentLocationInList })
        assertNull(controller.getSelectedStationId())
    }

    @Test
    fun ranksTheStationsInDebug() {
        // In debug mode the order changes, and the flag is reset in finally because RsDebug is
        // global.
        RsDebug.enabled = true
        try {
            assertEquals(listOf("KSPI", "KIJX", "pws:KILSPRIN12", "KDEC"), load().getStationItems().map { it.id })
        } finally {
            RsDebug.enabled = false
        }
    }

    @Test
    fun requestsEachItemsWeatherOnceAndAgainAfterAFailure() {
        val controller = load()
        val told = mutableListOf<ListItem>()
        controller.setItemListener { told.add(it) }
        val jacksonville = controller.getStationItems()[2]
        // The weather download runs in the background; the listener fires once its finish is
        // handled on the main thread.
        controller.requestWeather(jacksonville)
        idleUntil { told.isNotEmpty() }
        assertEquals(listOf(jacksonville), told)
        assertEquals("1°", jacksonville.weatherInfo!!.temperature)
        // Overcast maps to the icon base plus 5.
        assertEquals(WidgetIcons.getIconBase(null) + WeatherIcon.OVERCAST, jacksonville.weatherInfo!!.iconId)
        assertTrue(jacksonville.updateAgeText!!.matches(Regex("\\d+ (s|min|h|d)")))
        // The request names the item's station and its own provider, aeris for KIJX.
        assertTrue(server.requests.last().contains("station=KIJX&output"))
        assertTrue(server.requests.last().contains("provider=aeris"))

        // A finish that waits on the main thread while a reload empties the list is dropped.
        controller.requestWeather(controller.getStationItems()[1])
        // The finish for the Lincoln Park request is posted but not yet run.
        awaitPost()
        // The reload empties and rebuilds the list while that finish waits, and adds PROGRESS and
        // SUCCESS, four states in all.
        controller.loadStationsAsync()
        idleUntil { states.size == 4 }
        assertEquals(LoadState.SUCCESS, states.last())
        // The dropped finish told no listener, so only Jacksonville has been told.
        assertEquals(listOf(jacksonville), told)

        val count = server.requests.size
        // Jacksonville already has its weather, so asking again sends no request.
        controller.requestWeather(jacksonville)
        val failing = controller.getStationItems()[3]
        controller.requestWeather(failing)
        // Every round asks for KDEC again. The wait ends once the server has seen two more
        // requests: the failed one and the one sent after it failed.
        idleUntil {
            controller.requestWeather(failing)
            server.requests.size == count + 2
        }
        // All the new requests are for KDEC, none for Jacksonville.
        assertTrue(server.requests.drop(count).all { it.contains("station=KDEC") })
        // Failed downloads tell the item listener nothing.
        assertEquals(listOf(jacksonville), told)
    }
}
