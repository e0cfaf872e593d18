/*
 * Holds the input pieces of the navigator: small layout composables and the functions that keep
 * the two coordinate pairs, the target and the feedback line in step. A typed TWD97 pair or
 * lon/lat pair is stored as typed and marked as the preferred input by its Source name. It is then
 * converted through NavigationDestination and CoordinateCore to fill the other pair and the
 * target. A picked place fills both pairs directly. currentDestination reads these same states
 * back and lets NavigationDestination.resolve choose, trying the preferred source first.
 */
package tw.galrolin.navigator

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** A titled card; the icon comes from a drawable resource or a vector. */
@Composable
internal fun Section(
    title: String,
    iconRes: Int? = null,
    icon: ImageVector? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val tint = MaterialTheme.colorScheme.primary
                // When both are given, iconRes wins; with neither, no icon is drawn, but the 6 dp
                // spacer still indents the title.
                if (iconRes != null) Icon(painterResource(iconRes), null, Modifier.size(18.dp), tint)
                else if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint)
                Spacer(Modifier.width(6.dp))
                Text(title, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            }
            // The content runs inside the same column, so its children get the same 8 dp spacing
            // as the title row.
            content()
        }
    }
}

/** A single-line field for a number. */
@Composable
internal fun CoordInput(label: String, value: String, onValueChange: (String) -> Unit, modifier: Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}

/** An icon over a short label; a disabled action is dimmed and takes no taps. */
@Composable
internal fun QuickAction(
    label: String,
    icon: ImageVector,
    modifier: Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Column(
        modifier
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else .38f)
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(22.dp), MaterialTheme.colorScheme.primary)
        Text(label, fontSize = 11.sp, maxLines = 1)
    }
}

/** Fixed decimals with '.' whatever the device locale. */
internal fun num(value: Double, digits: Int): String = String.format(Locale.US, "%.${digits}f", value)

/** The destination the inputs give now, with the last-edited source first. */
internal fun currentDestination(
    x: MutableState<String>,
    y: MutableState<String>,
    lon: MutableState<String>,
    lat: MutableState<String>,
    preferredInput: MutableState<String>,
    target: MutableState<CoordinateCore.LonLat?>,
): CoordinateCore.LonLat? = NavigationDestination.resolve(
    x.value, y.value, lon.value, lat.value,
    NavigationDestination.Source.valueOf(preferredInput.value), target.value,
)

/** Typed TWD97 X/Y: converted to lon/lat when they give a place in Taiwan. */
internal fun updateXY(
    preferredInput: MutableState<String>,
    x: MutableState<String>,
    y: MutableState<String>,
    target: MutableState<CoordinateCore.LonLat?>,
    lon: MutableState<String>,
    lat: MutableState<String>,
    feedback: MutableState<String>,
    newX: String,
    newY: String,
) {
    // The raw text is stored first, so the fields show what was typed even when it can't be
    // converted.
    x.value = newX
    y.value = newY
    // XY becomes the preferred source even when conversion fails, so currentDestination tries X/Y
    // first.
    preferredInput.value = NavigationDestination.Source.XY.name
    val place = NavigationDestination.fromXY(newX, newY)
    // On failure, lon/lat and target keep their earlier values.
    if (place == null) {
        feedback.value = "TWD97 X／Y 無法換算，請確認座標在台灣範圍內"
        return
    }
    // Degrees get six decimals and X/Y get two, both through num, so a locale that uses commas
    // still writes a point.
    lon.value = num(place.lon, 6)
    lat.value = num(place.lat, 6)
    // target changes only after a successful conversion.
    target.value = place
    feedback.value = "已由 TWD97 換算經緯度"
}

/** Typed lon/lat: converted to TWD97 X/Y when the place lies in Taiwan. */
internal fun updateWgs(
    preferredInput: MutableState<String>,
    lon: MutableState<String>,
    lat: MutableState<String>,
    x: MutableState<String>,
    y: MutableState<String>,
    target: MutableState<CoordinateCore.LonLat?>,
    feedback: MutableState<String>,
    newLon: String,
    newLat: String,
) {
    lon.value = newLon
    lat.value = newLat
    preferredInput.value = NavigationDestination.Source.WGS84.name
    // A null here means the text did not give a valid lon/lat; no other state changes.
    val place = NavigationDestination.fromWgs(newLon, newLat)
    if (place == null) {
        feedback.value = "請輸入有效的經緯度"
        return
    }
    // forward throws IllegalArgumentException for a place it can't project; its message becomes
    // the feedback, and X/Y and target stay as they were.
    val xy = try {
        CoordinateCore.forward(place.lon, place.lat)
    } catch (e: IllegalArgumentException) {
        feedback.value = e.message.orEmpty()
        return
    }
    x.value = num(xy.x, 2)
    y.value = num(xy.y, 2)
    target.value = place
    feedback.value = "已由經緯度換算 TWD97"
}

/** A picked place (map, GPS, history) fills both pairs and becomes the target. */
internal fun setPlace(
    input: MutableState<String>,
    target: MutableState<CoordinateCore.LonLat?>,
    lon: MutableState<String>,
    lat: MutableState<String>,
    x: MutableState<String>,
    y: MutableState<String>,
    feedback: MutableState<String>,
    place: CoordinateCore.LonLat,
    message: String,
) {
    // MAP marks a picked place as the preferred source, whatever picked it.
    input.value = NavigationDestination.Source.MAP.name
    target.value = place
    lon.value = num(place.lon, 6)
    lat.value = num(place.lat, 6)
    // Outside Taiwan there is no TM2 position, so the X/Y pair is left empty.
    val xy = runCatching { CoordinateCore.forward(place.lon, place.lat) }.getOrNull()
    // A null xy yields empty strings through orEmpty, which clears any earlier X/Y.
    x.value = xy?.let { num(it.x, 2) }.orEmpty()
    y.value = xy?.let { num(it.y, 2) }.orEmpty()
    feedback.value = message
}
