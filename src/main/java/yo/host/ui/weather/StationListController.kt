/*
 * Builds and keeps the list of weather stations near a location for a station picker.
 * loadStationsAsync asks the server for stations at the coordinates held in the Bundle, and
 * loadListener turns the JSON reply into StationItems, with the location's own station placed
 * first. The selection lives in selectedStationId and is shown on items through the
 * isCurrentLocationInList flag. requestWeather starts one current-weather download per item,
 * tracked by id in downloadTasks, and weatherListener hands each result to onWeatherLoaded, which
 * stores it in loadedWeather. Callers hear about changes only through stateListener (load state)
 * and itemListener (single items), so these should be set before loading starts.
 */
package yo.host.ui.weather

import android.os.Bundle
import android.text.TextUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import logging.core.Logger
import rs.lib.mp.RsDebug
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.i18n.Localization
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.TimeFormat
import rs.lib.mp.time.TimeUtil
import rs.lib.util.StringUtil
import yo.host.Host
import yo.host.ui.landscape.view.state.LoadState
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationUtil
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.CurrentWeather
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.WidgetIcons

/**
 * Every Bundle-backed property re-reads the arguments on each access, so nothing from the Bundle
 * is cached.
 */
class StationListController(private val arguments: Bundle) {
    /**
     * NaN when the key is absent, and so are the longitude's; in either case loadStationsAsync
     * skips the server and offers only the location's own station.
     */
    private val extraLatitude: Double
        get() = arguments.getDouble("extraLatitudeId", Double.NaN)
    private val extraLongitude: Double
        get() = arguments.getDouble("extraLongitudeId", Double.NaN)
    private val isNight: Boolean
        get() = arguments.getBoolean("extraIsNight", false)

    /**
     * Throws IllegalStateException when the Bundle has no location id, and locationInfo and every
     * weather request depend on it.
     */
    private val locationId: String
        get() = checkNotNull(arguments.getString("extraLocationId"))
    /**
     * Looked up again in LocationInfoCollection on every access.
     */
    private val locationInfo
        get() = LocationInfoCollection.get(locationId)



    /**
     * Receives PROGRESS when the list download starts, then SUCCESS or ERROR.
     */
    private var stateListener: ((stateItem: LoadState) -> Unit)? = null
    /**
     * When true, requestWeather starts nothing once any weather is loaded or downloading.
     */
    private var skipIfLoaded = false
    /**
     * Replaced rather than cleared on each load, so a list returned earlier by getStationItems
     * keeps its old items.
     */
    private var stationItems: MutableList<StationItem> = mutableListOf()
    private var loadTask: JsonDownloadTask? = null
    /**
     * Called whenever one item's weather or selection flag changes.
     */
    private var itemListener: ((station: ListItem) -> Unit)? = null
    /**
     * When true, loadListener calls fillTestStations instead of parsing the reply.
     */
    private var pendingStations = false
    /**
     * Null means nothing is selected, and "" matches an item built with no station id.
     */
    private var selectedStationId: String? = null

    /**
     * One CurrentWeather is reused for every result: readJson overwrites it, and its values are
     * copied into a fresh WeatherInfo each time.
     */
    private val weatherCache = CurrentWeather()
    private val iconPicker = WeatherIconPicker()
    /**
     * Keyed by station id, or "" when there is none; an entry is removed when its task finishes,
     * so the same id can be fetched again.
     */
    private val downloadTasks = mutableMapOf<String, WeatherDownloadTask>()
    /**
     * Keyed by item id; once an id is here, requestWeather never downloads it again.
     */
    private var loadedWeather = mutableMapOf<String, WeatherInfo>()
    /**
     * Only ever set to true, by selectStation; callers read it through isRefreshNeeded.
     */
    private var refreshNeeded:Boolean = false

    init {
        val stationInfo = locationInfo.stationInfo
        // stationItems is still empty here, so this only records the location's station id ("" if
        // it has none) and sets refreshNeeded when that differs from null.
        selectStation(stationInfo?.id ?: "")
    }

    /**
     * Builds ten placeholder items in a local list and reports SUCCESS, leaving stationItems as it
     * is.
     */
    private fun fillTestStations() {
        val items = mutableListOf<ListItem>()
        for(i in 1..10) {
            val stationItem = StationItem("id-$i", "name-$i", "provider-$i", checkNotNull(StationInfo.fromJson(JsonObject(emptyMap()))))
            stationItem.weatherSummary = "summary-$i"
            items.add(stationItem)
        }
        stateListener?.let { it(LoadState.SUCCESS) }
    }

    private fun loadWeather(item: StationItem) {
        Logger.debug("StationListController", "loadWeather: item=$item")
        // An empty id becomes null so the request carries no station id, yet the task is still
        // tracked under the key "".
        val stationId = if (StringUtil.isEqual(item.id, "")) null else item.id
        val id = stationId ?: ""
        // At most one download per id is in flight at a time.
        if (downloadTasks.containsKey(id)) {
            return
        }
        val host = Host.geti()
        host.model.ensureReady()
        val provider = item.providerId
        val request = WeatherRequest(locationId, "current", provider)
        request.setProviderId(provider)
        request.purpose = "stationsList"
        request.background = true

        if (!TextUtils.isEmpty(stationId)) {
            request.setStationId(stationId)
        }
        val task = WeatherDownloadTask(request)
        // The listener is attached before start so a result that arrives during start is not
        // missed.
        task.onFinishSignal.add(weatherListener)
        // The task is registered before start because weatherListener ignores any task it cannot
        // find in this map.
        downloadTasks.put(id, task)
        task.start()
    }

    /**
     * isPws marks a personal station, whose name is kept as is. Any other name gets the translated
     * "Airport" prefix, e.g. "Foo" becomes "Airport Foo".
     */
    private fun makeTitle(name: String, isPws: Boolean): String {
        if (isPws) {
            return name
        } else {
            return Localization.translate("Airport") + " " + name
        }
    }

    private fun loadStations() {
        val url = buildStationListUrl()
        val task = JsonDownloadTask(url)
        task.setManual(true)
        task.onFinishSignal.add(loadListener)
        // Listeners see PROGRESS before the request goes out.
        stateListener?.let { it(LoadState.PROGRESS) }
        task.start()
        loadTask = task
    }

    private fun onWeatherLoaded(stationId: String?, weatherProviderId: String, json: JsonObject?) {
        // A result that finds the list empty, as a reload leaves it, is dropped. The first item is
        // the fallback when no item's station id matches.
        var item0 = stationItems.firstOrNull() ?: return
        // A result is matched to its item by stationInfo id, not by item id.
        if (!TextUtils.isEmpty(stationId)) {
            val item = stationItems.firstOrNull { it.stationInfo?.id == stationId }
            if (item != null) {
                item0 = item
            }
        }
        Logger.debug("StationListController", "onWeatherLoaded: $item0" + ", provider=" + weatherProviderId + ", success=" + (json != null))
        val weatherInfo = WeatherInfo()
        // Defaults are no temperature and the unsupported icon, and they remain when the reply has
        // no weather object.
        val icon = WidgetIcons.getIconBase(null)
        weatherInfo.temperature = null
        weatherInfo.iconId = WeatherIcon.UNSUPPORTED + icon
        if (json != null) {
            weatherCache.readJson(json)
            weatherInfo.temperature = WeatherUtil.formatTemperature(weatherCache, false)
            // The icon id is the widget base prefix followed by the day or night icon chosen from
            // isNight.
            weatherInfo.iconId = icon + iconPicker.pickForDayTime(weatherCache, isNight)
            val updateTime = weatherCache.updateTime.value
            // An update time of 0 is treated as unknown, and the item's age is then left
            // unchanged.
            if (updateTime == 0L) {
                Logger.error("StationsListActivity, updateTime is null")
            } else  {
                // Age in seconds: an update 90000 ms ago gives formatElapsed(90).
                item0.setUpdateAge(TimeFormat.formatElapsed((TimeUtil.now() - updateTime)/1000))
            }
        }
        item0.setWeather(weatherInfo)
        // Stored under the matched item's id, or under the first item's id when the fallback was
        // used.
        loadedWeather.put(item0.id, weatherInfo)
        itemListener?.let { it(item0) }
    }


    private fun addLocationIfAvailable(list: MutableList<StationItem>) {
        // A location without station info contributes no item.
        if (locationInfo.stationInfo == null) return
        buildCurrentLocationItem(list)
    }

    private fun buildCurrentLocationItem(list: MutableList<StationItem>) {
        val selected = locationInfo.stationInfo ?: return

        // The provider for current weather falls back to "metar" when the location names none.
        val weatherSource = locationInfo.getProviderId("current") ?: "metar"
        // For a personal station the "pws:" prefix is dropped for the summary, so "pws:K1" shows
        // as "K1".
        val stationId = if (selected.isPws) selected.id?.replace("pws:", "") ?: "" else selected.id
        val item =
            StationItem(
                selected.id ?: "",
                makeTitle(selected.name ?: "", selected.isPws),
                weatherSource,
                selected
            )
        item.weatherSummary = stationId
        list.add(item)
        // The flag marks this as the selected item, and StationComparator keeps it first.
        item.isCurrentLocationInList = true

    }

    private fun buildStationListUrl(): String {
        val builder = StringBuilder(YoServer.serverUrl)
        builder.append("?request=station_list")
        // The coordinates are valid here because loadStationsAsync returns early when either one
        // is NaN.
        builder.append("&lat=" + LocationUtil.formatCoordinate(extraLatitude))
        builder.append("&lon=" + LocationUtil.formatCoordinate(extraLongitude))
        builder.append("&output=json&format=2")
        builder.append("&cid=")
        builder.append(YoServer.clientId)
        val params = YoServer.params
        // Each server parameter is appended as key=value, or as a bare key when its value is null.
        for (key in params.keys()) {
            val value = params.get(key)
            if (value != null) {
                builder.append("&")
                builder.append(key)
                builder.append("=")
                builder.append(value)
            } else {
                builder.append("&")
                builder.append(key)
            }
        }
        return builder.toString()
    }


    /**
     * Missing fields become "" and a missing provider becomes "metar". A "pws" entry gets a
     * prefixed id, so type "pws" with id "K1" yields id "pws:K1" and summary "K1". stationInfo is
     * left null for the caller to fill in.
     */
    private fun parseStationItem(json: JsonObject): StationItem {
        val id = JsonUtil.getString(json, "id") ?: ""
        val name = JsonUtil.getString(json, "name") ?: ""
        val stationType = JsonUtil.getString(json, "type") ?: ""
        val weatherProvider = JsonUtil.getString(json, "provider")
        val isPws = StringUtil.isEqual(stationType, "pws")
        val stationId = if (isPws) "pws:" + id else id
        val title = makeTitle(name, isPws)
        val item = StationItem(stationId, title, weatherProvider ?: "metar", null)
        item.weatherSummary = id
        return item
    }


    fun loadStationsAsync() {
        Logger.info("StationListController", "loadStationsAsync")
        // Detaches and cancels any load in flight so that its late result is not the one applied.
        loadTask?.let {
            it.onFinishSignal.remove(loadListener)
            it.cancel()
        }
        // The old list is dropped before either path, so items from an earlier load never mix with
        // new ones.
        stationItems = mutableListOf()
        if (extraLatitude.isNaN() || extraLongitude.isNaN()) {
            Logger.info("StationListController", "loadStationsAsync: invalid lat and lan")
            addLocationIfAvailable(stationItems)
            stateListener?.let { it(LoadState.SUCCESS) }
            return
        }
        loadStations()
    }

    fun deselectStation() {
        // No-op when nothing is selected, so listeners get no needless updates.
        if (selectedStationId == null) return
        selectStation(null)
    }


    fun setStateListener(listener: ((stateItem: LoadState) -> Unit)?) {
        this.stateListener = listener
    }

    fun getStateListener(): ((stateItem: LoadState) -> Unit)? {
        return stateListener
    }

    fun setItemListener(listener: ((station: ListItem) -> Unit)?) {
        this.itemListener = listener
    }

    /**
     * Clears the flag on every flagged item, then sets it on the item whose id matches, calling
     * itemListener for each change.
     */
    fun selectStation(id: String?) {
        // Because refreshNeeded is never reset, once it is set even a call with the same id redoes
        // the flagging.
        if (id != selectedStationId) {
            refreshNeeded = true
        }
        if (refreshNeeded) {
            // deselect old item
            val oldSelectedList:MutableList<StationItem> = mutableListOf()
            for (item in stationItems) {
                if (item.isCurrentLocationInList) {
                    oldSelectedList.add(item)
                }
            }
            for (item in oldSelectedList) {
                item.isCurrentLocationInList = false
                itemListener?.let { it(item) }
            }
            val newSelected = stationItems.firstOrNull({ it.id == id })
            if (newSelected != null) {
                newSelected.isCurrentLocationInList = true
                itemListener?.let { it(newSelected) }
            }
        }
        // Stored even when no item matches, so the selection still applies to stations loaded
        // later.
        selectedStationId = id
    }


    fun clearStateListener() {
        stateListener = null
    }

    fun getStationItems(): List<StationItem> {
        return stationItems
    }

    fun getSelectedStationId(): String? {
        return selectedStationId
    }

    fun isRefreshNeeded(): Boolean {
        return refreshNeeded
    }

    fun requestWeather(item: StationItem) {
        val stationId = item.id
        // Skips items that already have weather or a download under way.
        if (loadedWeather.containsKey(stationId)) return
        if (downloadTasks.containsKey(stationId)) return
        if (skipIfLoaded && (loadedWeather.isNotEmpty() || downloadTasks.isNotEmpty())) return
        loadWeather(item)
    }

    private val loadListener = object : EventListener<Event>() {
        override fun onEvent(value: Event?) {
            Logger.info("StationListController", "onStationsLoadFinish")
            val finishEvent = value as TaskEvent
            // The controller's task is read from loadTask rather than from the event, so it must
            // still be set when the task finishes.
            val task = checkNotNull(loadTask)
            val error: RsError? = task.error
            if (pendingStations) {
                fillTestStations()
                return
            }
            // The list is rebuilt from empty on every outcome, success or error.
            stationItems = mutableListOf()
            if (error != null) {
                Logger.info("StationListController", ("onLoadFinish(), error..." + error.description).trimIndent())
                // On error the event is consumed and only the location's own station is offered.
                finishEvent.consume()
                addLocationIfAvailable(stationItems)
                stateListener?.let { it(LoadState.ERROR) }
                return
            }
            // The listener detaches itself from the finished task and forgets it, so a later
            // loadStationsAsync does not cancel it.
            loadTask?.let {
                it.onFinishSignal.remove(this)
                loadTask = null
            }
            // A cancelled load sends no state callback and leaves the list empty.
            if (task.isCancelled) return
            val json = checkNotNull(task.json)
            val stationElement = JsonUtil.getJsonElement(json.jsonObject, "station")
            // a single station comes as an object instead of an array
            val stationArray = when (stationElement) {
                is JsonArray -> stationElement
                // A reply with no station element is reported as ERROR.
                null -> null
                else -> JsonArray(listOf(stationElement.jsonObject))
            }
            if (stationArray == null) {
                addLocationIfAvailable(stationItems)
                stateListener?.let { it(LoadState.ERROR) }
                return
            }
            val remoteStations = mutableListOf<StationItem>()
            // The location's own station is added first, ahead of all server entries.
            buildCurrentLocationItem(remoteStations)
            val selectedCurrentLocationStationId = selectedStationId

            // old is the current-location item only when its id equals the selected station id.
            val old = remoteStations.firstOrNull() { it.id == selectedCurrentLocationStationId }
            val selectedStationInfo = old?.stationInfo
            // Repeated server ids are dropped so the first entry wins; the check uses the raw id,
            // before any "pws:" prefix is added.
            val processedIds = HashSet<String>()
            for (i in 0 until stationArray.size) {
                val jsonObject = stationArray[i] as JsonObject
                val id = JsonUtil.getString(jsonObject, "id") ?: ""
                if (processedIds.contains(id)) continue
                processedIds.add(id)
                val remoteStationItem = parseStationItem(jsonObject)
                // An entry that StationInfo cannot parse is skipped, though its id stays marked as
                // processed.
                val stationInfo = StationInfo.fromJson(jsonObject) ?: continue
                // The server's copy of the selected location station refreshes the existing item
                // instead of being added a second time.
                if (old != null && selectedStationInfo != null && selectedStationInfo.id == stationInfo.id) {

                    old.stationInfo = stationInfo
                } else {
                    remoteStationItem.stationInfo = stationInfo
                    remoteStations.add(remoteStationItem)
                }
            }

            // Sorting happens only when RsDebug is enabled; otherwise the server order is kept
            // after the location item.
            if (RsDebug.enabled && remoteStations.size > 1) {
                remoteStations.sortWith(StationComparator())
            }

            if (selectedCurrentLocationStationId == "") {
                val currentItem = stationItems.firstOrNull({ it.id == "" })
                currentItem?.isCurrentLocationInList = true
            }

            // New items become visible only here, just before SUCCESS is sent.
            stationItems.addAll(remoteStations)
            Logger.info("StationListController", "onStationsLoadFinish: stations " + remoteStations.size)
            stateListener?.let { it(LoadState.SUCCESS) }
        }
    }

    private val weatherListener = object : EventListener<Event>() {
        override fun onEvent(value: Event?) {
            val task = (value as TaskEvent).task as WeatherDownloadTask
            val request = task.request
            val id = request.stationId ?: ""
            // Results for tasks that are no longer tracked are ignored.
            if (!downloadTasks.containsKey(id)) return
            downloadTasks.remove(id)
            // A failed download only frees its id, so a later requestWeather can try again.
            if (!task.isSuccess) return
            val json = checkNotNull(task.json)
            // The weather object is passed on, or null if the reply lacks it, in which case
            // onWeatherLoaded shows the defaults.
            val weather = JsonUtil.getJsonObject(json.jsonObject, "weather")
            onWeatherLoaded(request.stationId, request.providerId ?: "", weather)
        }
    }
}
