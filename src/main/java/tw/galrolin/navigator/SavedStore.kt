/*
 * Stores the saved places as one JSON array string under a single preferences key. writeSaved
 * rewrites the whole array, readSaved rebuilds the list from it, and savePlace appends the current
 * destination, so the state and the stored copy stay in step.
 */
package tw.galrolin.navigator

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

// The saved list lives in the preferences file MainActivity uses, as a JSON array.
private const val PREFERENCES = "coordinate_navigator"
private const val SAVED_KEY = "saved"

internal fun writeSaved(context: Context, list: List<Saved>) {
    val array = JSONArray()
    // Each entry becomes an object with label, lon and lat, kept in list order.
    list.forEach { array.put(JSONObject().put("label", it.label).put("lon", it.lon).put("lat", it.lat)) }
    // apply writes asynchronously, and the whole list replaces what was stored.
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
        .putString(SAVED_KEY, array.toString()).apply()
}

internal fun readSaved(context: Context): List<Saved> {
    // When nothing has been stored yet, the result is an empty list.
    val text = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(SAVED_KEY, null)
        ?: return emptyList()
    val array = JSONArray(text)
    return List(array.length()) { i ->
        array.getJSONObject(i).let { Saved(it.getString("label"), it.getDouble("lon"), it.getDouble("lat")) }
    }
}

/** Adds the current destination to the saved list under label and persists the list. */
internal fun savePlace(
    context: Context,
    x: MutableState<String>,
    y: MutableState<String>,
    lon: MutableState<String>,
    lat: MutableState<String>,
    preferredInput: MutableState<String>,
    target: MutableState<CoordinateCore.LonLat?>,
    saved: MutableState<List<Saved>>,
    feedback: MutableState<String>,
    label: String,
) {
    val destination = currentDestination(x, y, lon, lat, preferredInput, target)
    if (destination == null) {
        feedback.value = "沒有可儲存的目的地"
        return
    }
    // A new list is assigned, so Compose sees the change; duplicates are kept and new entries go
    // at the end.
    saved.value = saved.value + Saved(label, destination.lon, destination.lat)
    writeSaved(context, saved.value)
    feedback.value = "已儲存「$label」"
}
