/*
 * Renders the longitude and latitude text fields side by side for the WGS84 section and sends
 * every edit to updateWgs. wgs84SectionContent wraps a fresh NavigatorScreenWgsRow in a
 * ColumnScope lambda that a caller can place inside a column. Each edit hands updateWgs every
 * shared state, including the TWD97 x and y, target and feedback.
 */
package tw.galrolin.navigator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Owns no state: each field is a MutableState held by the caller, so values written in callbacks
 * show up wherever else those states are read.
 */
private class NavigatorScreenWgsRow(
    private val preferredInput: MutableState<String>,
    private val lon: MutableState<String>,
    private val lat: MutableState<String>,
    private val x: MutableState<String>,
    private val y: MutableState<String>,
    private val target: MutableState<CoordinateCore.LonLat?>,
    private val feedback: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // With weight 1f on both fields, the two split the row's width evenly after the 8 dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each field passes its new text together with the current value of the other field.
            CoordInput(
                "經度 Longitude",
                lon.value,
                { updateWgs(preferredInput, lon, lat, x, y, target, feedback, it, lat.value) },
                Modifier.weight(1f),
            )
            // Uses lon.value as read at the time of the edit, not at the time of composition.
            CoordInput(
                "緯度 Latitude",
                lat.value,
                { updateWgs(preferredInput, lon, lat, x, y, target, feedback, lon.value, it) },
                Modifier.weight(1f),
            )
        }
    }
}

/** What the WGS84 section shows: the longitude/latitude row. */
internal fun wgs84SectionContent(
    preferredInput: MutableState<String>,
    lon: MutableState<String>,
    lat: MutableState<String>,
    x: MutableState<String>,
    y: MutableState<String>,
    target: MutableState<CoordinateCore.LonLat?>,
    feedback: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
    NavigatorScreenWgsRow(preferredInput, lon, lat, x, y, target, feedback)(this)
}
