/*
 * Lists the weather stations near a location and returns the one the user picks to the caller.
 * doCreate reads the location id, coordinates and night flag from the intent and seeds the list
 * with a "Default" row. When both coordinates are numbers, it downloads the station list from
 * YoServer, and onStationsLoadFinish appends one row per station. Each time getView draws a row
 * that has no temperature and no request yet, it starts a background current-weather download
 * tracked in weatherLoadTaskMap, and onWeatherLoadFinish writes the temperature, icon and age back
 * into the matching Item. A tap sets a RESULT_OK intent with the provider, station and station
 * JSON and finishes, while doDestroy detaches and cancels all pending tasks.
 */
package yo.host.ui.location.properties

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

import logging.core.Logger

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

import yo.app.R
import yo.host.Host
import yo.host.ui.HostActivity
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationUtil
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.CurrentWeather
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.widget.WidgetIcons

class StationListActivity : HostActivity<Fragment>(Host.geti().model) {
    /**
     * Both coordinates stay NaN when the intent lacks them, and a NaN in either one skips the
     * station download, leaving only the Default row.
     */
    private var latitude: Double = Double.NaN
    private var longitude: Double = Double.NaN
    /**
     * Chooses the day or night icon variant in updateItemWithWeather.
     */
    private var isNight: Boolean = false
    private lateinit var locationId: String
    private lateinit var adapter: Adapter
    private lateinit var listView: ListView
    private lateinit var progressContainer: LinearLayout
    private lateinit var errorView: View
    private lateinit var retryButton: Button
    private lateinit var info: LocationInfo
    /**
     * One reusable weather object: each result is read into it, then copied into its Item as a
     * temperature string, icon id and age text, so no Item keeps a reference to it.
     */
    private val currentWeather = CurrentWeather()
    private val weatherIconPicker = WeatherIconPicker()
    /**
     * The station list download in flight, or the one that last failed; it is cleared only after a
     * finish event with no error.
     */
    private var stationsLoadTask: JsonDownloadTask? = null
    /**
     * Weather downloads in flight, keyed by station id, with "" for the Default row; a key being
     * present blocks a second request for that station and marks a finish event as still expected.
     */
    private val weatherLoadTaskMap = HashMap<String, WeatherDownloadTask>()

    companion object {
        const val LOG_TAG = "StationListActivity"
        const val EXTRA_LOCATION_ID = "extraLocationId"
        const val EXTRA_LATITUDE_ID = "extraLatitudeId"
        const val EXTRA_LONGITUDE_ID = "extraLongitudeId"
        const val EXTRA_IS_NIGHT = "extraIsNight"
        /**
         * Returning provider ID (null for the default station).
         */
        const val EXTRA_PROVIDER_ID = "extraProviderId"
        /**
         * Returning station ID
         */
        const val EXTRA_STATION_ID = "extraStationId"
        const val EXTRA_STATION_JSON = "extraStationJson"
        // The id of the Default row; loadWeather sends it without a station id, and
        // onStationSelected returns null ids for it.
        private const val ID_DEFAULT = ""
    }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.station_list)
        isNight = intent.getBooleanExtra(EXTRA_IS_NIGHT, false)
        latitude = intent.getDoubleExtra(EXTRA_LATITUDE_ID, Double.NaN)
        longitude = intent.getDoubleExtra(EXTRA_LONGITUDE_ID, Double.NaN)
        // Fails at once if the caller did not pass a location id, since the title, weather
        // requests and default station all depend on it.
        locationId = checkNotNull(intent.getStringExtra(EXTRA_LOCATION_ID))
        info = LocationInfoCollection.get(locationId)
        val title = info.name + " / " + Localization.translate("Weather station")
        setTitle(title)
        val actionBar = checkNotNull(supportActionBar)
        actionBar.setDisplayHomeAsUpEnabled(true)
        // The list starts empty and the Default row is added first, so it always sits at position
        // 0, which updateItemWithWeather relies on.
        val adapter = Adapter(this, R.layout.station_item_layout, ArrayList<Item>())
        val listView = this.findViewById<ListView>(R.id.station_list)
        listView.setAdapter(adapter)
        listView.setOnItemClickListener(this.onItemClick)
        this.listView = listView
        this.progressContainer = findViewById(R.id.progress_container)
        val errorView = findViewById<View>(R.id.errorView)
        errorView.setVisibility(View.GONE)
        val textView = errorView.findViewById<TextView>(R.id.label)
        textView.setText(Localization.translate("Error"))
        this.errorView = errorView
        val button = findViewById<Button>(R.id.retryButton)
        button.text = Localization.translate("Retry")
        this.retryButton = button
        val defaultItem = Item(ID_DEFAULT, Localization.translate("Default"))
        defaultItem.summary = Localization.translate("We recommend")
        adapter.add(defaultItem)
        if (!latitude.isNaN() && !longitude.isNaN()) {
            this.loadStations()
        }
        this.adapter = adapter
    }

    override fun doDestroy() {
        // Each listener is detached before cancel(), so no finish event from these tasks reaches
        // onWeatherLoadFinish or onStationsLoadFinish after destroy.
        for (key in weatherLoadTaskMap.keys) {
            val task = checkNotNull(weatherLoadTaskMap.get(key))
            task.onFinishSignal.remove(this.onWeatherLoadFinish)
            task.cancel()
        }
        weatherLoadTaskMap.clear()
        stationsLoadTask?.let {
            it.onFinishSignal.remove(this.onStationsLoadFinish)
            it.cancel()
        }
    }

    /**
     * A second call cancels the previous download before starting a new one.
     */
    private fun loadStations() {
        val stationsLoadTask = this.stationsLoadTask
        if (stationsLoadTask != null) {
            stationsLoadTask.cancel()
        }
        // Builds a GET URL such as
        // serverUrl?request=station_list&lat=…&lon=…&output=json&format=2&cid=<clientId>, then
        // adds every YoServer param as "&key=value", or as a bare "&key" when its value is null.
        val builder = StringBuilder(YoServer.serverUrl)
        builder.append("?request=station_list")
        builder.append("&lat=" + LocationUtil.formatCoordinate(latitude))
        builder.append("&lon=" + LocationUtil.formatCoordinate(longitude))
        builder.append("&output=json&format=2")
        builder.append("&cid=")
        builder.append(YoServer.clientId)
        val parameters = YoServer.params
        for (key in parameters.keys()) {
            val value = parameters.get(key)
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
        // The list is hidden and the spinner shown until onStationsLoadFinish runs.
        this.hideContent()
        this.progressContainer.setVisibility(View.VISIBLE)
        val task = JsonDownloadTask(builder.toString())
        task.setManual(true)
        // The listener is attached before start() so the finish event cannot be missed.
        task.onFinishSignal.add(this.onStationsLoadFinish)
        task.start()
        this.stationsLoadTask = task
    }

    /**
     * Handles the station list result: it shows the error view on failure, or parses the "station"
     * element into rows and preselects the location's saved station.
     */
    private val onStationsLoadFinish: EventListener<Event> =
        object : EventListener<Event>() {
            override fun onEvent(value: Event?) {
                val event = value as TaskEvent
                val task = checkNotNull(stationsLoadTask)
                progressContainer.setVisibility(View.GONE)
                val error: RsError? = task.error
                // This branch returns before the listener is removed and the field cleared, so
                // after the retry button restarts the same task, its next finish event comes back
                // here.
                if (error != null) {
                    val errorDesc = error.description + "\n    "
                    Logger.info(LOG_TAG, ("\n    onLoadFinish(), error...\n    " + errorDesc).trimIndent())
                    event.consume()
                    errorView.setVisibility(View.VISIBLE)
                    retryButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            progressContainer.setVisibility(View.VISIBLE)
                            errorView.setVisibility(View.GONE)
                            checkNotNull(event.task).retry()
                        }
                    })
                    return
                }
                // After a finish with no error the task is detached and forgotten, so doDestroy
                // does not cancel a task that is already done.
                val stationsLoadTask = this@StationListActivity.stationsLoadTask
                if (stationsLoadTask != null) {
                    stationsLoadTask.onFinishSignal.remove(this)
                    this@StationListActivity.stationsLoadTask = null
                }
                if (task.isCancelled) {
                    return
                }
                val json = checkNotNull(task.json)
                if (json !is JsonObject) {
                    return
                }
                // The adapter position of the row whose id matches the location's saved station,
                // or -1 when none matches.
                var defIndex = -1
                val defaultStationId = info.stationInfo?.id
                // Stations are deduplicated by their raw "id" and the first one wins; a missing id
                // counts as null, so only the first station without an id is kept.
                val processedIds = HashSet<String?>()
                val providerStations = JsonUtil.getJsonElement(json, "station")
                var array: JsonArray? = null
                if (providerStations is JsonArray) {
                    array = providerStations
                } else if (providerStations != null) {
                    // A single station comes as an object instead of an array
                    array = JsonArray(arrayListOf(
                        providerStations.jsonObject
                    ))
                }
                if (array != null) {
                    val count = array.size
                    for (i in 0 until count) {
                        // Each array element is cast to JsonObject, and an element of any other
                        // kind throws here.
                        val stationJson = array.get(i) as JsonObject
                        val id = JsonUtil.getString(stationJson, "id")
                        if (processedIds.contains(id)) continue
                        processedIds.add(id)
                        var name = JsonUtil.getString(stationJson, "name")
                        val type = JsonUtil.getString(stationJson, "type")
                        val provider = JsonUtil.getString(stationJson, "provider")
                        var stationId: String?
                        if (StringUtil.isEqual(type, "pws")) {
                            stationId = "pws:" + id
                        } else {
                            stationId = id
                            name = Localization.translate("Airport") + " " + name
                        }
                        if (defaultStationId != null && StringUtil.isEqual(defaultStationId, stationId)) {
                            // getCount() before add() is the position the new row will take, for
                            // example 3 when the Default row and two stations are already listed.
                            defIndex = adapter.getCount()
                        }
                        val item = Item(stationId, name)
                        item.providerId = provider
                        // The summary shows the raw id, without the "pws:" prefix.
                        item.summary = id
                        item.json = stationJson
                        adapter.add(item)
                    }
                }
                showContent()
                // setSelection is posted so it runs after the list has taken in the new rows.
                listView.post {
                    if (defIndex != -1) {
                        listView.setSelection(defIndex)
                    }
                }
            }
        }

    /**
     * Matches a finished weather download to its row by station id, with "" for the Default row.
     * It ignores any task that is no longer in the map, and a failure still marks the row as
     * finished.
     */
    private val onWeatherLoadFinish: EventListener<Event> =
        object : EventListener<Event>() {
            override fun onEvent(value: Event?) {
                val task = (value as TaskEvent).task as WeatherDownloadTask
                val request = task.request
                val stationId = request.stationId ?: ""
                if (!weatherLoadTaskMap.containsKey(stationId)) {
                    return
                }
                weatherLoadTaskMap.remove(stationId)
                // A failed task is removed from the map, but requestSent stays true, so getView
                // does not request it again. Its row finishes loading with no weather.
                if (!task.isSuccess) {
                    updateItemWithWeather(request.providerId, request.stationId, null)
                    return
                }
                val json = checkNotNull(task.json)
                val weatherJson = JsonUtil.getJsonObject(json.jsonObject, "weather")
                updateItemWithWeather(request.providerId, request.stationId, weatherJson)
            }
        }

    private fun hideContent() {
        listView.setVisibility(View.GONE)
    }

    internal fun showContent() {
        listView.setVisibility(View.VISIBLE)
    }

    /**
     * Binds Item fields to station_item_layout rows and starts each row's weather download lazily,
     * so weather is fetched only for rows the list actually draws.
     */
    inner class Adapter(context: Context, private val myResource: Int, objects: MutableList<Item>) :
        ArrayAdapter<Item>(context, myResource, objects) {
        private val myInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        /**
         * Reuses convertView when the list offers one, and sets every view's visibility on each
         * call so a recycled row does not keep state from its previous item.
         */
        override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null) {
                view = myInflater.inflate(myResource, parent, false)
            }
            val item = checkNotNull(getItem(index))
            val titleView = view.findViewById<TextView>(R.id.title)
            titleView.setText(item.title)
            val summaryView = view.findViewById<TextView>(R.id.summary)
            val hasSummary = item.summary != null
            if (hasSummary) {
                summaryView.setVisibility(View.VISIBLE)
                var summary = item.summary
                // The age is appended in parentheses, giving "<summary> (<age>)".
                if (item.ageSecondsText != null) {
                    summary += " (" + item.ageSecondsText + ")"
                }
                summaryView.setText(summary)
            } else {
                summaryView.setVisibility(View.GONE)
            }
            val iconView = view.findViewById<ImageView>(R.id.weather_icon)
            val tempView = view.findViewById<TextView>(R.id.temperature)
            val progressView = view.findViewById<ProgressBar>(R.id.progress)
            // The spinner stays visible until updateItemWithWeather marks the row finished,
            // whether or not the download succeeded.
            progressView.setVisibility(if (item.loadingWeatherFinished) View.GONE else View.VISIBLE)
            val hasTemperature = !TextUtils.isEmpty(item.temperature)
            tempView.setVisibility(if (hasTemperature) View.VISIBLE else View.GONE)
            iconView.setVisibility(if (hasTemperature) View.VISIBLE else View.GONE)

            if (hasTemperature) {
                tempView.setText(item.temperature)
                iconView.setImageResource(item.iconResId)
            } else if (!item.requestSent) {
                this@StationListActivity.loadWeather(item)
            }
            // The tag stores the bound Item on the row view.
            view.setTag(item)
            return view
        }
    }

    private val onItemClick: AdapterView.OnItemClickListener =
        AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            val item = checkNotNull(adapter.getItem(position))
            this@StationListActivity.onStationSelected(item)
        }

    /**
     * The Default row returns null provider and station ids, which the caller reads as the default
     * station. Any other row without a provider falls back to "metar". Station JSON is added only
     * for rows parsed from the server.
     */
    private fun onStationSelected(item: Item) {
        val intent = Intent()
        intent.setClass(this, StationListActivity::class.java)
        var providerId: String? = null
        var stationId: String? = null
        if (!StringUtil.isEqual(item.id, ID_DEFAULT)) {
            providerId = item.providerId
            if (providerId == null) {
                providerId = "metar"
            }
            stationId = item.id
        }
        intent.putExtra(EXTRA_PROVIDER_ID, providerId)
        intent.putExtra(EXTRA_STATION_ID, stationId)
        item.json?.let { intent.putExtra(EXTRA_STATION_JSON, it.toString()) }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Starts one current-weather download for a row, keyed in weatherLoadTaskMap by its station id
     * or by "" for the Default row.
     */
    private fun loadWeather(item: Item) {
        Logger.debug(LOG_TAG, "loadWeather: item=%s", item.title)
        val id = item.id
        var stationId: String? = if (StringUtil.isEqual(id, ID_DEFAULT)) null else item.id
        if (stationId == null) {
            stationId = ""
        }
        if (weatherLoadTaskMap.containsKey(stationId)) {
            return
        }
        val instance = Host.geti()
        val weatherManager = instance.model.weatherManager
        // The provider from getProviderId is only used to build the request, and it is then
        // replaced by the one resolveProviderId returns.
        val providerId = weatherManager.getProviderId(locationId, "current")
        val request = WeatherRequest(locationId, "current", providerId)
        request.setProviderId(weatherManager.resolveProviderId(locationId, "current"))
        request.purpose = "stationsList"
        request.background = true
        // The Default row sends no station id, so the request covers the location's own default
        // station.
        if (!TextUtils.isEmpty(stationId)) {
            request.setStationId(stationId)
        }
        val task = WeatherDownloadTask(request)
        task.onFinishSignal.add(this.onWeatherLoadFinish)
        weatherLoadTaskMap.put(stationId, task)
        // The flag is set before start() so that a getView call during the download does not
        // request the same row again.
        item.requestSent = true
        task.start()
    }

    /**
     * Puts a weather result into its row: the Default row at position 0 is updated unless
     * providerId is non-empty and a later row has an id equal to stationId. A null wJson leaves no
     * temperature and the unsupported icon.
     */
    private fun updateItemWithWeather(providerId: String?, stationId: String?, wJson: JsonObject?) {
        Logger.debug(LOG_TAG, "onWeatherLoaded: provider=%s, station=%s, success=%b", providerId, stationId, wJson != null)
        var item = checkNotNull(adapter.getItem(0))
        if (!TextUtils.isEmpty(providerId)) {
            val count = adapter.getCount()
            var i = 1
            while (i < count) {
                val anotherItem = checkNotNull(adapter.getItem(i))
                if (anotherItem.id == stationId) {
                    item = anotherItem
                    break
                }
                i++
            }
        }
        item.loadingWeatherFinished = true
        val baseResId = WidgetIcons.getIconBase(null)
        // Temperature and icon are reset first, so a failed load shows no temperature; getView
        // then hides the icon and does not retry, because requestSent is still true.
        item.temperature = null
        item.iconResId = baseResId + WeatherIcon.UNSUPPORTED
        if (wJson != null) {
            currentWeather.readJson(wJson)
            item.temperature = WeatherUtil.formatTemperature(currentWeather, false)
            item.iconResId = baseResId + weatherIconPicker.pickForDayTime(currentWeather, isNight)
            val updateTime = currentWeather.updateTime.value
            // An updateTime of zero means the time is missing: it is logged and any earlier age
            // text is kept.
            if (updateTime == 0L) {
                Logger.error("StationsListActivity, updateTime is null")
            } else {
                // Time values are in milliseconds, so an update taken 90 000 ms before now gives
                // an age of 90 seconds.
                val ageMilliseconds = TimeUtil.now() - updateTime
                val ageSeconds = ageMilliseconds / 1000L
                item.ageSecondsText = TimeFormat.formatElapsed(ageSeconds)
            }
        }
        // Redraws the rows so getView shows the new temperature, icon and summary.
        adapter.notifyDataSetChanged()
    }

    /**
     * The state of one list row. requestSent means a weather request has started,
     * loadingWeatherFinished means its result (or failure) has arrived, and json is the station's
     * server object, which the Default row does not have.
     */
    class Item(var id: String?, var title: String?) {
        var json: JsonObject? = null
        var providerId: String? = null
        var summary: String? = null
        var ageSecondsText: String? = null
        var iconResId: Int = 0
        var temperature: String? = null
        var loadingWeatherFinished: Boolean = false
        var requestSent: Boolean = false
    }

    @SuppressLint("NewApi", "ObsoleteSdkInt")
    override fun onCreateView(parent: View?, name: String, context: Context, attributeSet: AttributeSet): View? {
        // On API level HONEYCOMB or later the superclass creates the view; below that, returning
        // null leaves view creation to the layout inflater.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.onCreateView(parent, name, context, attributeSet)
        } else {
            null
        }
    }
}
