/*
 * Runs the navigator screen. It creates every piece of screen state once with remember and passes
 * those same state objects to the content, the helpers and the dialogs. Each dialog appears while
 * its state is set. Location has two paths: a DisposableEffect starts updates for as long as the
 * screen is shown when permission is already held, while locate asks for permission, requests
 * updates and fills the place. The permission result calls locate again, so a grant carries
 * straight on.
 */
package tw.galrolin.navigator

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.core.content.ContextCompat

/**
 * Light and dark schemes; the licence gate test compares a drawn pixel with
 * DarkNavigatorColors.background.
 */
val LightNavigatorColors = lightColorScheme(
    primary = Color(0xFF0B5CAD),
    onPrimary = Color.White,
    secondary = Color(0xFF2E7D32),
    background = Color(0xFFF7F9FC),
    surface = Color.White,
    surfaceVariant = Color(0xFFE3E8EF),
    onSurfaceVariant = Color(0xFF42474E),
)

val DarkNavigatorColors = darkColorScheme(
    primary = Color(0xFF9CC7FF),
    onPrimary = Color(0xFF00315C),
    secondary = Color(0xFF8BD991),
    background = Color(0xFF101418),
    surface = Color(0xFF1A1F24),
    surfaceVariant = Color(0xFF2B3138),
    onSurfaceVariant = Color(0xFFC2C7CF),
)

private val LOCATION_PERMISSIONS =
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** Names GoogleNavigatorMap reads, with the labels the layers dialog shows. */
private val MAP_LAYERS = listOf(
    "google_normal" to "一般地圖",
    "google_satellite" to "衛星",
    "google_terrain" to "地形",
    "google_hybrid" to "混合",
)

/** The navigator behind the licence gate: owns the screen's state, the map, inputs and dialogs. */
@Composable
fun NavigatorScreen(dark: Boolean, onDarkChange: (Boolean) -> Unit) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // Stores a Source enum name as text; currentDestination turns it back with valueOf, which
    // throws for any other string, so only Source names may be written here.
    val preferredInput = remember { mutableStateOf(NavigationDestination.Source.MAP.name) }
    val x = remember { mutableStateOf("") }
    val y = remember { mutableStateOf("") }
    val lon = remember { mutableStateOf("") }
    val lat = remember { mutableStateOf("") }
    val target = remember { mutableStateOf<CoordinateCore.LonLat?>(null) }
    val location = remember { mutableStateOf<Location?>(null) }
    val status = remember { mutableStateOf("GPS 尚未定位") }
    val pendingGps = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf("輸入 TWD97 或經緯度座標，或在地圖上選取目的地") }
    // The saved list is read from preferences once, on first composition; later changes go through
    // this state and writeSaved together.
    val saved = remember { mutableStateOf(readSaved(context)) }
    // The first layer, google_normal, is the default.
    val mapLayer = remember { mutableStateOf(MAP_LAYERS.first().first) }
    val markersVisible = remember { mutableStateOf(true) }
    val fullMap = remember { mutableStateOf(false) }
    val showLayerSelector = remember { mutableStateOf(false) }
    // These nullable and boolean states each open a dialog below while non-null or true, and
    // dismissing a dialog resets its state.
    val otherNavigationFallback = remember { mutableStateOf<String?>(null) }
    val otherNavigationSelection = remember { mutableStateOf<OtherNavigationSelection?>(null) }
    val siteName = remember { mutableStateOf("") }
    val nameDialog = remember { mutableStateOf(false) }
    val history = remember { mutableStateOf(false) }
    val deleteIndex = remember { mutableStateOf<Int?>(null) }
    val confirmClear = remember { mutableStateOf(false) }
    // The LocationManager is fetched again only if the context changes.
    val manager = remember(context) { context.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    // Remembered once and given the same state objects that locate and the inputs use, so it works
    // on the fields the rest of the screen reads.
    val listener = remember {
        NavigatorLocationListener(location, status, pendingGps, preferredInput, target, lon, lat, x, y, feedback)
    }

    // The result callback carries on with locate, which needs the launcher itself.
    lateinit var request: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
    // The callback reads request, and the assignment here finishes before any permission result
    // can arrive, so the lateinit is already set when the callback runs.
    request = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) {
            locate(context, request, pendingGps, location, preferredInput, target, lon, lat, x, y, feedback, manager, listener, status)
        } else {
            status.value = "未取得定位權限，無法使用 GPS"
        }
    }

    // Location updates run while this screen is shown and stop when it leaves.
    DisposableEffect(manager, listener) {
        // Updates start here only when permission is already held; otherwise they start later
        // through locate.
        if (hasLocationPermission(context)) startLocationUpdates(manager, listener, status)
        // The returned result is what runs on disposal, when the screen leaves or when manager or
        // listener change.
        LocationUpdatesDisposable(manager, listener)
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // NavigatorScreenContent is built from the shared states, and its result is invoked with
        // this BoxWithConstraintsScope.
        NavigatorScreenContent(
            fullMap, dark, onDarkChange, preferredInput, lon, lat, x, y, context, manager, request, target,
            location, saved, markersVisible, mapLayer, feedback, showLayerSelector, pendingGps, listener,
            status, colors, otherNavigationFallback, otherNavigationSelection, siteName, nameDialog, history,
        )(this)
    }

    if (showLayerSelector.value) {
        AlertDialog(
            onDismissRequest = { showLayerSelector.value = false },
            confirmButton = {},
            title = { NavigatorHeaderRow(context, colors, showLayerSelector)() },
            text = {
                Column {
                    MAP_LAYERS.forEach { (name, label) ->
                        Row(
                            Modifier.fillMaxWidth().selectable(mapLayer.value == name, role = Role.RadioButton) {
                                mapLayer.value = name
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(mapLayer.value == name, null)
                            Text(label)
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth().toggleable(markersVisible.value, role = Role.Switch) {
                            markersVisible.value = it
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("顯示已儲存的地點", Modifier.weight(1f))
                        Switch(markersVisible.value, null)
                    }
                }
            },
        )
    }

    // Cancel only closes the dialog and leaves siteName as typed.
    if (nameDialog.value) {
        AlertDialog(
            onDismissRequest = { nameDialog.value = false },
            title = { Text("標記工地") },
            text = {
                OutlinedTextField(siteName.value, { siteName.value = it }, label = { Text("工地名稱") }, singleLine = true)
            },
            confirmButton = { NavigatorSaveButton(x, y, lon, lat, preferredInput, context, siteName, target, saved, feedback, nameDialog)() },
            dismissButton = { TextButton({ nameDialog.value = false }) { Text("取消") } },
        )
    }

    // Clearing all is disabled while the list is empty; it sets confirmClear without closing
    // history, so both dialogs can be up together.
    if (history.value) {
        AlertDialog(
            onDismissRequest = { history.value = false },
            title = { Text("歷史紀錄") },
            text = { SavedListContent(saved, preferredInput, lon, lat, x, y, target, feedback, history, deleteIndex)() },
            confirmButton = { TextButton({ history.value = false }) { Text("關閉") } },
            dismissButton = {
                TextButton({ confirmClear.value = true }, enabled = saved.value.isNotEmpty()) { Text("全部清除") }
            },
        )
    }

    // getOrNull keeps an index past the list's end from throwing; the dialog then shows an empty
    // label.
    deleteIndex.value?.let { index ->
        AlertDialog(
            onDismissRequest = { deleteIndex.value = null },
            title = { Text("刪除這筆紀錄？") },
            text = { Text(saved.value.getOrNull(index)?.label.orEmpty()) },
            confirmButton = { RemoveSavedButton(index, context, saved, deleteIndex)() },
            dismissButton = { CancelDeleteButton(deleteIndex)() },
        )
    }

    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            title = { Text("清除全部歷史紀錄？") },
            confirmButton = { ClearSavedConfirmButton(context, saved, confirmClear)() },
            dismissButton = { ClearSavedDismissButton(confirmClear)() },
        )
    }

    // Set by goToOtherNavigation when there are other apps to choose from.
    otherNavigationSelection.value?.let { selection ->
        AlertDialog(
            onDismissRequest = { otherNavigationSelection.value = null },
            title = { Text("選擇導航 App") },
            text = { OtherNavigationChoiceColumn(selection, context, otherNavigationSelection, otherNavigationFallback)() },
            confirmButton = { OtherNavigationDismissButton(otherNavigationSelection)() },
        )
    }

    // Set when no other app exists or the chosen one fails to start; the text is the lat,lon pair
    // with six decimals.
    otherNavigationFallback.value?.let { destination ->
        AlertDialog(
            onDismissRequest = { otherNavigationFallback.value = null },
            title = { Text("沒有其他導航 App") },
            text = { Text("目的地經緯度：$destination") },
            confirmButton = { CopyDestinationButton(context, destination, otherNavigationFallback, feedback)() },
            dismissButton = { FallbackDismissButton(otherNavigationFallback)() },
        )
    }
}

/**
 * True when at least one of the two permissions is granted.
 */
private fun hasLocationPermission(context: Context) = LOCATION_PERMISSIONS.any {
    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
}

/** Registers the listener with every location provider the device has. */
private fun startLocationUpdates(manager: LocationManager, listener: LocationListener, status: MutableState<String>) {
    // requestLocationUpdates raises SecurityException without permission, for example when it is
    // revoked between the check and the call; the exception becomes the status text.
    try {
        // Both providers use a 1 000 ms minimum interval and a 0 m minimum distance, with
        // callbacks on the main thread.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // Only providers the device lists are requested, so an absent network provider is
            // skipped.
            if (provider in manager.allProviders) {
                manager.requestLocationUpdates(provider, 1_000L, 0f, listener, Looper.getMainLooper())
            }
        }
    } catch (_: SecurityException) {
        status.value = "未取得定位權限，無法使用 GPS"
    }
}

/**
 * Locate me: asks for the permission when missing; else makes sure updates run and fills the place
 * from the fix already known, or from the next one.
 */
internal fun locate(
    context: Context,
    request: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingGps: MutableState<Boolean>,
    location: MutableState<Location?>,
    preferredInput: MutableState<String>,
    target: MutableState<CoordinateCore.LonLat?>,
    lon: MutableState<String>,
    lat: MutableState<String>,
    x: MutableState<String>,
    y: MutableState<String>,
    feedback: MutableState<String>,
    manager: LocationManager,
    listener: LocationListener,
    status: MutableState<String>,
) {
    // When permission is missing, the request is launched and the result callback calls locate
    // again.
    if (!hasLocationPermission(context)) {
        request.launch(LOCATION_PERMISSIONS)
        return
    }
    // Updates are requested here as well, covering a grant that came after the effect had run.
    startLocationUpdates(manager, listener, status)
    val known = location.value
    // A location already known is used at once, and setPlace fills both coordinate pairs from it.
    if (known != null) {
        setPlace(preferredInput, target, lon, lat, x, y, feedback, CoordinateCore.LonLat(known.longitude, known.latitude), "已帶入目前 GPS 座標")
    } else {
        // Otherwise pendingGps records that a location is awaited; the listener holds this same
        // state object.
        pendingGps.value = true
        feedback.value = "正在等待 GPS 定位…"
    }
}
