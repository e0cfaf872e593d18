/*
 * Hands a destination to external navigation apps. goToGoogle resolves the destination from the
 * input states and launches Google Maps pinned to its package. Only when that launch succeeds does
 * it record the place in the saved list. goToOtherNavigation collects the other apps that accept a
 * map URI and fills one of two states: a selection to choose from, or a coordinate text when there
 * is nothing to choose. openOtherNavigation acts on a choice from that selection and falls back to
 * the same coordinate text on failure. NavigatorScreen turns those nullable states into dialogs.
 */
package tw.galrolin.navigator

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used both to pin the Google launch to Google Maps and to drop Google Maps from the list of other
 * apps.
 */
private const val GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps"

/** Full-width navigation button: a tap opens Google navigation, a long press other apps. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun NavigationSplitButton(enabled: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.primary)
            .combinedClickable(enabled = enabled, onLongClick = onLongClick, onClick = onClick)
            .alpha(if (enabled) 1f else .38f)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Icon(painterResource(R.drawable.ic_google_navigation), null, Modifier.size(24.dp), colors.onPrimary)
        Spacer(Modifier.width(8.dp))
        Column {
            Text("Google 導航", color = colors.onPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("長按選擇其他導航 App", color = colors.onPrimary, fontSize = 11.sp)
        }
    }
}

/** Hands the destination to Google Maps (navigation, or a route to review) and records it. */
internal fun goToGoogle(
    context: Context,
    x: MutableState<String>,
    y: MutableState<String>,
    lon: MutableState<String>,
    lat: MutableState<String>,
    preferredInput: MutableState<String>,
    target: MutableState<CoordinateCore.LonLat?>,
    feedback: MutableState<String>,
    saved: MutableState<List<Saved>>,
    allowRouting: Boolean = false,
) {
    // Without a resolvable destination, nothing happens and no feedback is set.
    val destination = currentDestination(x, y, lon, lat, preferredInput, target) ?: return
    // Latitude comes first: lat 25.0330, lon 121.5654 gives "25.03300000,121.56540000".
    val place = "${num(destination.lat, 8)},${num(destination.lon, 8)}"
    // allowRouting picks the web directions URL, which opens a route to review, instead of the
    // google.navigation scheme, which starts guidance at once.
    val uri =
        if (allowRouting) "https://www.google.com/maps/dir/?api=1&destination=$place"
        else "google.navigation:q=$place"
    try {
        // setPackage keeps even the https URL from opening in a browser; when Google Maps is
        // absent, the start throws ActivityNotFoundException.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(GOOGLE_MAPS_PACKAGE))
    } catch (_: ActivityNotFoundException) {
        feedback.value = "找不到 Google 地圖，無法開啟導航"
        // Because of this early return, a failed launch is never saved.
        return
    }
    // savePlace resolves the destination again from the same states and sets its own feedback,
    // which the next statement overwrites.
    savePlace(
        context, x, y, lon, lat, preferredInput, target, saved, feedback,
        if (allowRouting) "規劃路線" else "Google 導航",
    )
    feedback.value = if (allowRouting) "已開啟 Google 地圖路線規劃" else "已開啟 Google 導航"
}

/** Lists the other installed navigation apps, or offers the lon/lat to copy when there is none. */
internal fun goToOtherNavigation(
    context: Context,
    x: MutableState<String>,
    y: MutableState<String>,
    lon: MutableState<String>,
    lat: MutableState<String>,
    preferredInput: MutableState<String>,
    target: MutableState<CoordinateCore.LonLat?>,
    otherNavigationFallback: MutableState<String?>,
    otherNavigationSelection: MutableState<OtherNavigationSelection?>,
) {
    val destination = currentDestination(x, y, lon, lat, preferredInput, target) ?: return
    val pm = context.packageManager
    val geo = Intent(Intent.ACTION_VIEW, Uri.parse(NavigationDestination.externalNavigationUri("", destination)))
    val choices = pm.queryIntentActivities(geo, 0)
        .map { OtherNavigationChoice(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
        .toMutableList()
    try {
        // The AMAP package is looked up by name and added even if it did not answer the geo query;
        // when it is not installed, the list stays as it was.
        val amap = pm.getApplicationInfo(NavigationDestination.AMAP_PACKAGE, 0)
        choices += OtherNavigationChoice(amap.packageName, pm.getApplicationLabel(amap).toString())
    } catch (_: PackageManager.NameNotFoundException) {
    }
    // distinctBy keeps the first entry per package, so an app found by the query keeps that label
    // over the one from the lookup.
    val others = choices.filter { it.packageName != GOOGLE_MAPS_PACKAGE }.distinctBy { it.packageName }
    // Exactly one of the two states is set, and each opens its own dialog.
    if (others.isEmpty()) {
        otherNavigationFallback.value = destinationText(destination)
    } else {
        otherNavigationSelection.value = OtherNavigationSelection(destination, others)
    }
}

/** Starts the chosen app; when it can't start, the lon/lat is offered to copy instead. */
internal fun openOtherNavigation(
    context: Context,
    otherNavigationSelectionState: MutableState<OtherNavigationSelection?>,
    otherNavigationFallbackState: MutableState<String?>,
    selection: OtherNavigationSelection,
    choice: OtherNavigationChoice,
) {
    val uri = NavigationDestination.externalNavigationUri(choice.packageName, selection.destination)
    // The selection is cleared before starting, so the chooser closes whether or not the app
    // starts.
    otherNavigationSelectionState.value = null
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(choice.packageName))
    } catch (_: ActivityNotFoundException) {
        otherNavigationFallbackState.value = destinationText(selection.destination)
    }
}

/**
 * Six decimals, latitude first: lat 25.0330, lon 121.5654 gives "25.033000,121.565400".
 */
private fun destinationText(destination: CoordinateCore.LonLat) =
    "${num(destination.lat, 6)},${num(destination.lon, 6)}"
