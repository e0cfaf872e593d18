/*
 * Renders the X and Y text fields side by side for the TWD97 section and sends every edit to
 * updateXY. twd97SectionContent wraps a fresh NavigatorScreenXyRow in a ColumnScope lambda that a
 * caller can place inside a column. Both rows share the same state objects, so values the WGS84
 * row writes to x or y appear here.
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
 * Takes its constructor parameters in a different order from the WGS84 row, with x and y first.
 */
private class NavigatorScreenXyRow(
    private val preferredInput: MutableState<String>,
    private val x: MutableState<String>,
    private val y: MutableState<String>,
    private val lon: MutableState<String>,
    private val lat: MutableState<String>,
    private val target: MutableState<CoordinateCore.LonLat?>,
    private val feedback: MutableState<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // With weight 1f on both fields, the two split the row's width evenly after the 8 dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each field passes its new text together with the current value of the other field.
            CoordInput(
                "X 座標",
                x.value,
                { updateXY(preferredInput, x, y, target, lon, lat, feedback, it, y.value) },
                Modifier.weight(1f),
            )
            // Uses x.value as read at the time of the edit.
            CoordInput(
                "Y 座標",
                y.value,
                { updateXY(preferredInput, x, y, target, lon, lat, feedback, x.value, it) },
                Modifier.weight(1f),
            )
        }
    }
}

/** What the TWD97 section shows: the X/Y row. */
internal fun twd97SectionContent(
    preferredInput: MutableState<String>,
    x: MutableState<String>,
    y: MutableState<String>,
    lon: MutableState<String>,
    lat: MutableState<String>,
    target: MutableState<CoordinateCore.LonLat?>,
    feedback: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
    NavigatorScreenXyRow(preferredInput, x, y, lon, lat, target, feedback)(this)
}
