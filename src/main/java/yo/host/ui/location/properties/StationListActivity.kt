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

import kotlinx.serialization.r.q_2

import q.d.h.e_2
import q.d.j.a.d.c
import q.d.j.a.d.g_2

import rs.lib.mp.RsError
import rs.lib.mp.a0.a
import rs.lib.mp.e0.k_2
import rs.lib.mp.time.d

import yo.app.R
import yo.host.y
import yo.lib.gl.ui.weather.WeatherIcon
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.mp.model.location.h_2
import yo.lib.mp.model.location.l_2
import yo.widget.v

/**
 * Lists weather stations near the passed coordinates, plus a default entry. The picked station is
 * returned through the result intent.
 */
class StationListActivity : e_2<Fragment>(y.G().i) {
    private var latitude: Double = Double.NaN
    private var longitude: Double = Double.NaN
    private var isNight: Boolean = false
    private lateinit var locationId: String
    private lateinit var adapter: Adapter
    private lateinit var listView: ListView
    private lateinit var progressContainer: LinearLayout
    private lateinit var errorView: View
    private lateinit var retryButton: Button
    private lateinit var info: h_2
    private val currentWeather = c()
    private val weatherIconPicker = WeatherIconPicker()
    private var stationsLoadTask: rs.lib.mp.z.b? = null
    private val weatherLoadTaskMap = HashMap<String, g_2>()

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
        // Identifies the default row. It is added first in doCreate, so it always sits at index 0,
        // and updateItemWithWeather relies on that.
        private const val ID_DEFAULT = ""
    }

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.station_list)
        isNight = intent.getBooleanExtra(EXTRA_IS_NIGHT, false)
        latitude = intent.getDoubleExtra(EXTRA_LATITUDE_ID, Double.NaN)
        longitude = intent.getDoubleExtra(EXTRA_LONGITUDE_ID, Double.NaN)
        locationId = checkNotNull(intent.getStringExtra(EXTRA_LOCATION_ID))
        info = yo.lib.mp.model.location.i_2.f(locationId)
        val title = info.o() + " / " + a.c("Weather station")
        setTitle(title)
        val actionBar = checkNotNull(supportActionBar)
        actionBar.t(true)
        val adapter = Adapter(this, R.layout.station_item_layout, ArrayList<Item>())
        val listView = this.findViewById<ListView>(R.id.station_list)
        listView.setAdapter(adapter)
        listView.setOnItemClickListener(this.onItemClick)
        this.listView = listView
        this.progressContainer = findViewById(R.id.progress_container)
        val errorView = findViewById<View>(R.id.errorView)
        errorView.setVisibility(View.GONE)
        var textView = errorView.findViewById<TextView>(R.id.label)
        textView.setText(a.c("Error"))
        this.errorView = errorView
        var button = findViewById<Button>(R.id.retryButton)
        button.text = a.c("Retry")
        this.retryButton = button
        val defaultItem = Item(ID_DEFAULT, a.c("Default"))
        defaultItem.summary = (a.c("We recommend"))
        adapter.add(defaultItem)
        // Stations are requested only when both coordinates were passed. Otherwise the list holds
        // just the default row.
        if (!latitude.isNaN() && !longitude.isNaN()) {
            this.loadStations()
        }
        this.adapter = adapter
    }

    override fun doDestroy() {
        // Each listener is detached before cancel(), so no finish event from these tasks reaches
        // onWeatherLoadFinish after destroy.
        for (key in weatherLoadTaskMap.keys) {
            val task = checkNotNull(weatherLoadTaskMap.get(key))
            task.onFinishSignal.l(this.onWeatherLoadFinish)
            task.cancel()
        }
        weatherLoadTaskMap.clear()
    }

    private fun loadStations() {
        val stationsLoadTask = this.stationsLoadTask
        if (stationsLoadTask != null) {
            stationsLoadTask.cancel()
        }
        val builder = StringBuilder(q.d.j.a.c.a.f.e())
        builder.append("?request=station_list")
        builder.append("&lat=" + l_2.s.a(latitude))
        builder.append("&lon=" + l_2.s.a(longitude))
        builder.append("&output=json&format=2")
        builder.append("&cid=")
        builder.append(q.d.j.a.c.a.f.c())
        val parameters = q.d.j.a.c.a.a_3
        // A parameter with no value is appended as a bare key, e.g. "&key".
        for (key in parameters.b()) {
            val value = parameters.a(key)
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
        this.hideContent()
        this.progressContainer.setVisibility(View.VISIBLE)
        val task = rs.lib.mp.z.b(builder.toString())
        task.l(true)
        task.onFinishSignal.a(this.onStationsLoadFinish)
        task.start()
        this.stationsLoadTask = task
    }

    private val onStationsLoadFinish: rs.lib.mp.w.c<rs.lib.mp.w.b> =
        object : rs.lib.mp.w.c<rs.lib.mp.w.b> {
            override fun onEvent(value: rs.lib.mp.w.b?) {
                val event = value as k_2
                val task = checkNotNull(stationsLoadTask)
                progressContainer.setVisibility(View.GONE)
                val error: RsError? = task.getError()
                // On error the listener stays attached and stationsLoadTask is kept, so
                // checkNotNull above still holds if this handler fires again after a retry.
                if (error != null) {
                    val errorDesc = error.d() + "\n    "
                    o.a.c.n(("\n    onLoadFinish(), error...\n    " + errorDesc).trimIndent())
                    event.l()
                    errorView.setVisibility(View.VISIBLE)
                    retryButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            progressContainer.setVisibility(View.VISIBLE)
                            val b = checkNotNull(event.g())
                            b.a(true, true)
                        }
                    })
                    return
                }
                val stationsLoadTask = this@StationListActivity.stationsLoadTask
                if (stationsLoadTask != null) {
                    stationsLoadTask.onFinishSignal.l(this)
                    this@StationListActivity.stationsLoadTask = null
                }
                // A cancelled, non-object or empty response returns before showContent(), so the
                // list stays hidden from loadStations().
                if (task.isCancelled()) {
                    return
                }
                val json = checkNotNull(task.f())
                if (!(json is q_2)) {
                    return
                }
                val `object` = kotlinx.serialization.r.g_2.o(json)
                var defIndex = -1
                val defaultStationId = info.v()?.d()
                // Stations are de-duplicated by raw id; the first occurrence wins.
                val processedIds = HashSet<String?>()
                val providerStations = rs.lib.mp.z.c.a_3.k(`object`, "station")
                var array: kotlinx.serialization.r.b? = null
                if (providerStations is kotlinx.serialization.r.b) {
                    array = providerStations
                } else if (providerStations != null) {
                    // A single station comes as an object instead of an array
                    array = kotlinx.serialization.r.b(arrayListOf(
                        kotlinx.serialization.r.g_2.o(providerStations)
                    ))
                }
                if (array != null) {
                    val count = array.size
                    for (i in 0 until count) {
                        val stationJson = array.get(i) as q_2
                        val id = rs.lib.mp.z.c.d(stationJson, "id")
                        if (processedIds.contains(id)) continue
                        processedIds.add(id)
                        var name = rs.lib.mp.z.c.d(stationJson, "name")
                        val type = rs.lib.mp.z.c.d(stationJson, "type")
                        val provider = rs.lib.mp.z.c.d(stationJson, "provider")
                        var stationId: String?
                        if (rs.lib.util.i_2.h(type, "pws")) {
                            stationId = "pws:" + id
                        } else {
                            stationId = id
                            name = a.c("Airport") + " " + name
                        }
                        // The count before add() is the index this item is about to take.
                        if (defaultStationId != null && rs.lib.util.i_2.h(defaultStationId, stationId)) {
                            defIndex = adapter.getCount()
                        }
                        val item = Item(stationId, name)
                        item.providerId = provider
                        item.summary = (id)
                        item.json = (stationJson)
                        adapter.add(item)
                    }
                }
                showContent()
                // Posted so the selection is applied after the list has handled the newly added
                // rows.
                listView.post {
                    if (defIndex != -1) {
                        listView.setSelection(defIndex)
                    }
                }
            }
        }

    private val onWeatherLoadFinish: rs.lib.mp.w.c<rs.lib.mp.w.b> =
        object : rs.lib.mp.w.c<rs.lib.mp.w.b> {
            override fun onEvent(value: rs.lib.mp.w.b?) {
                val task = (value as k_2).i() as g_2
                val requestedDelta = task.n()
                // A request made for the default row has no station id. Mapping null to the same
                // key loadWeather used keeps the lookup below consistent.
                var stationId = requestedDelta.h() ?: ""
                // Results from tasks no longer tracked, such as those cleared in doDestroy, are
                // dropped.
                if (!weatherLoadTaskMap.containsKey(stationId)) {
                    return
                }
                weatherLoadTaskMap.remove(stationId)
                // A failed task is removed from the map, but requestSent stays true, so getView
                // does not request it again.
                if (!task.isSuccess()) {
                    return
                }
                val json = checkNotNull(task.f())
                val weatherJson = rs.lib.mp.z.c.m(kotlinx.serialization.r.g_2.o(json), "weather")
                updateItemWithWeather(requestedDelta.e(), requestedDelta.h(), weatherJson)
            }
        }

    private fun hideContent() {
        listView.setVisibility(View.GONE)
    }

    internal fun showContent() {
        listView.setVisibility(View.VISIBLE)
    }

    inner class Adapter(context: Context, private val myResource: Int, objects: MutableList<Item>) :
        ArrayAdapter<Item>(context, myResource, objects) {
        private val myInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        /**
         * Weather is fetched lazily, once per row, the first time the row is bound without a
         * temperature.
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
            view.setTag(item)
            return view
        }
    }

    private val onItemClick: AdapterView.OnItemClickListener =
        AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            val item = checkNotNull(adapter.getItem(position))
            this@StationListActivity.onStationSelected(item)
        }

    private fun onStationSelected(item: Item) {
        val intent = Intent()
        intent.setClass(this, StationListActivity::class.java)
        var providerId: String? = null
        var stationId: String? = null
        // The default row returns null provider and station ids. Other rows fall back to the
        // "metar" provider when the response named none.
        if (!rs.lib.util.i_2.h(item.id, ID_DEFAULT)) {
            providerId = item.providerId
            if (providerId == null) {
                providerId = "metar"
            }
            stationId = item.id
        }
        intent.putExtra(EXTRA_PROVIDER_ID, providerId)
        intent.putExtra(EXTRA_STATION_ID, stationId)
        item.json?.let { intent.putExtra(EXTRA_STATION_JSON, rs.lib.mp.z.c.b(it)) }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun loadWeather(item: Item) {
        o.a.c.p(LOG_TAG, "loadWeather: item=%s", item.title)
        val id = item.id
        var stationId: String? = if (rs.lib.util.i_2.h(id, ID_DEFAULT)) null else item.id
        if (stationId == null) {
            stationId = ""
        }
        // At most one weather request runs per station key at a time.
        if (weatherLoadTaskMap.containsKey(stationId)) {
            return
        }
        val instance = y.G()
        val weatherManager = instance.z().g()
        val weatherRequest = weatherManager.T(locationId, "current")
        val deltaRequest = q.d.j.a.d.k_2(locationId, "current", weatherRequest)
        deltaRequest.l(weatherManager.r(locationId, "current"))
        deltaRequest.e = ("stationsList")
        deltaRequest.g = true
        if (!TextUtils.isEmpty(stationId)) {
            deltaRequest.m(stationId)
        }
        val task = g_2(deltaRequest)
        task.onFinishSignal.a(this.onWeatherLoadFinish)
        weatherLoadTaskMap.put(stationId, task)
        // Set before start() so a rebind while the task runs does not request again.
        item.requestSent = (true)
        task.start()
    }

    private fun updateItemWithWeather(providerId: String?, stationId: String?, wJson: q_2?) {
        o.a.c.p(LOG_TAG, "onWeatherLoaded: provider=%s, station=%s, success=%b", providerId, stationId, wJson != null)
        val adapter = this@StationListActivity.adapter
        // Starts from the default row at index 0. An empty providerId means the default request;
        // otherwise rows from index 1 on are matched by id. If none matches, index 0 receives the
        // result.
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
        // Temperature and icon are reset first, so a null wJson shows no temperature and the
        // unsupported icon.
        item.loadingWeatherFinished = (true)
        val baseResId = v.a_3.a(null)
        item.temperature = (null)
        item.iconResId = (baseResId + WeatherIcon.UNSUPPORTED)
        if (wJson != null) {
            currentWeather.k(wJson)
            item.temperature = (q.d.j.a.d.l_2.l(currentWeather, false))
            item.iconResId = (baseResId + weatherIconPicker.pickForDayTime(currentWeather, isNight))
            val updateTime = currentWeather.m.c_3
            // Zero means no update time; the age text is then left unchanged.
            if (updateTime == 0L) {
                o.a.c.a("StationsListActivity, updateTime is null")
            } else {
                // Integer division truncates. For example, 125,900 ms of age gives 125 seconds.
                val ageMilliseconds = d.d() - updateTime
                val ageSeconds = (ageMilliseconds / 1000L)
                item.ageSecondsText = (rs.lib.mp.time.f_2.b(ageSeconds))
            }
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * One list row. The id is ID_DEFAULT for the default row, the raw id for other stations, and a
     * "pws:"-prefixed id for personal stations.
     */
    class Item(var id: String?, var title: String?) {
        var json: q_2? = null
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
        // Below API 11 this returns null and lets the framework create the view.
        return if (Build.VERSION.SDK_INT >= 11) {
            super.onCreateView(parent, name, context, attributeSet)
        } else {
            null
        }
    }
}
