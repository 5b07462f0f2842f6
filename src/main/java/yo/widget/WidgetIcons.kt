/*
 * Gives the drawable id that weather icon numbers are counted from.
 */
package yo.widget

import yo.app.R

object WidgetIcons {
    /** The id of the first weather icon of the set (null: the default set, the only one shipped). */
    fun getIconBase(iconSet: String?): Int = R.drawable.weather_icon_0
}
