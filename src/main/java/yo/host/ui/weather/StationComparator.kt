/*
 * Orders station items so the current-location item comes first, then items whose provider id is
 * "aeris", then all the rest, with ties comparing equal.
 */
package yo.host.ui.weather

import java.util.Comparator

internal class StationComparator : Comparator<StationItem> {
    override fun compare(first: StationItem, second: StationItem): Int {
        val sortKey = if (first.isCurrentLocationInList) 0 else if ("aeris" == first.providerId) 1 else 2
        val sortKey2 = if (second.isCurrentLocationInList) 0 else if ("aeris" == second.providerId) 1 else 2
        return compareValues(sortKey, sortKey2)
    }
}
