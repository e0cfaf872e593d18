/*
 * Builds the navigator's main screen inside a BoxWithConstraints: a map panel on top and, unless
 * full-map mode is on, a scrolling column with GPS status, TWD97 and WGS84 coordinate sections, a
 * navigation button and a row of quick actions. The class keeps no state of its own. Every
 * MutableState it receives is owned by the caller and read or written here or by helpers such as
 * setPlace, locate, goToGoogle and savePlace. The map, both coordinate sections and the navigation
 * actions share the same x, y, lon, lat, preferredInput and target states, so a change made
 * through one of them is what the others read.
 */
package tw.galrolin.navigator

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddLocationAlt
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.SatelliteAlt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller creates and holds every state passed in, and this class only reads or writes their
 * values. fullMap, showLayerSelector, siteName, nameDialog and history are only set here, while
 * the other states are handed on to helper functions.
 */
internal class NavigatorScreenContent(
    private val fullMap: MutableState<Boolean>,
    private val dark: Boolean,
    private val onDarkChange: (Boolean) -> Unit,
    private val preferredInput: MutableState<String>,
    private val lon: MutableState<String>,
    private val lat: MutableState<String>,
    private val x: MutableState<String>,
    private val y: MutableState<String>,
    private val context: Context,
    private val manager: LocationManager,
    private val request: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val target: MutableState<CoordinateCore.LonLat?>,
    private val location: MutableState<Location?>,
    private val saved: MutableState<List<Saved>>,
    private val markersVisible: MutableState<Boolean>,
    private val mapLayer: MutableState<String>,
    private val feedback: MutableState<String>,
    private val showLayerSelector: MutableState<Boolean>,
    private val pendingGps: MutableState<Boolean>,
    private val listener: LocationListener,
    private val status: MutableState<String>,
    private val colors: ColorScheme,
    private val otherNavigationFallback: MutableState<String?>,
    private val otherNavigationSelection: MutableState<OtherNavigationSelection?>,
    private val siteName: MutableState<String>,
    private val nameDialog: MutableState<Boolean>,
    private val history: MutableState<Boolean>
) {

    /**
     * Being a composable operator, an instance is called like a function from inside a
     * BoxWithConstraints block, and it takes the available height from the given scope.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {

        // fullMap is read once so the map height and the branch that hides the controls agree
        // within one composition, and reading it here makes the screen recompose when the toggle
        // flips it.
        val fullMapMode = fullMap.value
        // The map gets a smaller share of the height on short screens
        val mapHeight =
            if (fullMapMode) boxScope.maxHeight
            else {
                // The threshold is strict. A 280.dp box gives 280 × 0.40 = 112.dp of map, while
                // exactly 300.dp already uses 0.52 and gives 156.dp.
                val ratio = if (boxScope.maxHeight < 300.dp) .40f else .52f
                boxScope.maxHeight * ratio
            }

        // The map comes first, so the controls column below gets only the height the map leaves
        // over.
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // The map receives the current values of the shared states and writes back only
            // through its callbacks. A map pick goes through setPlace with every coordinate state,
            // and locate-me hands the permission launcher, pendingGps, manager and listener to
            // locate. onMoreLayers does nothing but set the selector flag.
            MapPanel(
                fullMap = fullMapMode,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(mapHeight),
                target = target.value,
                current = location.value,
                markers = saved.value,
                markersVisible = markersVisible.value,
                selectedLayer = mapLayer.value,
                dark = dark,
                onDarkChange = onDarkChange,
                onDestinationSelected = { place ->
                    setPlace(preferredInput, target, lon, lat, x, y, feedback, place, "已由地圖選取目的地")
                },
                onMoreLayers = { showLayerSelector.value = true },
                onLocateMe = {
                    locate(
                        context,
                        request,
                        pendingGps,
                        location,
                        preferredInput,
                        target,
                        lon,
                        lat,
                        x,
                        y,
                        feedback,
                        manager,
                        listener,
                        status
                    )
                },
                onToggleFullMap = { fullMap.value = !fullMap.value }
            )

            // In full-map mode none of the controls are composed and the map takes the whole
            // maxHeight.
            if (!fullMapMode) {

                // weight(1f) gives this column the height left under the map, and verticalScroll
                // lets its content grow past that height.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {

                    // Status strip: an icon, the status message and the fix accuracy, all tinted
                    // by whether a location is known.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(colors.surfaceVariant, RoundedCornerShape(12.dp))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Readiness depends only on location being non-null and not on the status
                        // text, so the message and the colour can briefly disagree.
                        val gpsReady = location.value != null
                        val gpsColor =
                            if (gpsReady)
                                // A known fix gets a green tint chosen per theme, and without a
                                // fix the theme's onSurfaceVariant colour is used.
                                if (dark) Color(0xFF79E2A2) else Color(0xFF137A42)
                            else
                                colors.onSurfaceVariant

                        Icon(
                            imageVector = Icons.Outlined.SatelliteAlt,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = gpsColor
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = status.value,
                            modifier = Modifier.weight(1f),
                            color = gpsColor,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Location.accuracy is a Float, so it is widened to Double for num. With
                        // no fix the label shows a dash instead.
                        val accuracyText =
                            location.value?.let {
                                "精度 ± ${num(it.accuracy.toDouble(), 1)} m"
                            } ?: "精度 —"

                        Text(
                            text = accuracyText,
                            color = colors.onSurfaceVariant,
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                    }

                    // The two section builders take the same states in a different order: x and y
                    // come before lon and lat here, but after them in the WGS84 call below.
                    Section(
                        "TWD97 / TM2 121",
                        iconRes = R.drawable.ic_taiwan,
                        content = twd97SectionContent(preferredInput, x, y, lon, lat, target, feedback)
                    )

                    // The WGS84 call starts with lon and lat. Swapping arguments between the two
                    // calls would cross the TWD97 and WGS84 fields.
                    Section(
                        "WGS84 經緯度座標",
                        icon = Icons.Outlined.Public,
                        content = wgs84SectionContent(preferredInput, lon, lat, x, y, target, feedback)
                    )

                    // This shows whatever message the last handler wrote to feedback, such as the
                    // map pick, save or clear messages.
                    Text(
                        text = feedback.value,
                        color = colors.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                    // The destination is resolved from the shared inputs on every recomposition. A
                    // null result disables the navigation button and three of the quick actions.
                    val currentTarget =
                        currentDestination(x, y, lon, lat, preferredInput, target)
                    // A tap sends the destination to goToGoogle with the saved list. A long press
                    // goes to goToOtherNavigation instead, which receives the fallback and
                    // selection states in place of feedback and saved.
                    NavigationSplitButton(
                        enabled = currentTarget != null,
                        onClick = {
                            goToGoogle(context, x, y, lon, lat, preferredInput, target, feedback, saved)
                        },
                        onLongClick = {
                            goToOtherNavigation(
                                context,
                                x,
                                y,
                                lon,
                                lat,
                                preferredInput,
                                target,
                                otherNavigationFallback,
                                otherNavigationSelection
                            )
                        }
                    )
                    // Five equally weighted actions share one row. The first three depend on a
                    // resolvable destination, and history and clear are always enabled.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // siteName is emptied before the dialog flag is set, so the name dialog
                        // opens blank rather than showing the previous name.
                        QuickAction(
                            label = "標記工地",
                            icon = Icons.Outlined.AddLocationAlt,
                            modifier = Modifier.weight(1f),
                            enabled = currentDestination(x, y, lon, lat, preferredInput, target) != null,
                            onClick = {
                                siteName.value = ""
                                nameDialog.value = true
                            }
                        )
                        // This is the same call the main button makes, apart from allowRouting =
                        // true.
                        QuickAction(
                            label = "規劃路線",
                            icon = Icons.Outlined.Route,
                            modifier = Modifier.weight(1f),
                            enabled = currentDestination(x, y, lon, lat, preferredInput, target) != null,
                            onClick = {
                                goToGoogle(context, x, y, lon, lat, preferredInput, target, feedback, saved, allowRouting = true)
                            }
                        )
                        // savePlace gets the saved list together with the fixed confirmation
                        // message to put into feedback.
                        QuickAction(
                            label = "儲存座標",
                            icon = Icons.Outlined.BookmarkBorder,
                            modifier = Modifier.weight(1f),
                            enabled = currentDestination(x, y, lon, lat, preferredInput, target) != null,
                            onClick = {
                                savePlace(
                                    context,
                                    x,
                                    y,
                                    lon,
                                    lat,
                                    preferredInput,
                                    target,
                                    saved,
                                    feedback,
                                    "已儲存座標"
                                )
                            }
                        )
                        // This only raises the history flag and passes no coordinates along.
                        QuickAction(
                            label = "歷史紀錄",
                            icon = Icons.Outlined.History,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                history.value = true
                            }
                        )
                        // Clearing puts the input source back to MAP, empties all four text fields
                        // and drops target. saved is not touched, which matches the message
                        // written to feedback.
                        QuickAction(
                            label = "清除輸入",
                            icon = Icons.Outlined.Clear,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                preferredInput.value = NavigationDestination.Source.MAP.name
                                x.value = ""
                                y.value = ""
                                lon.value = ""
                                lat.value = ""
                                target.value = null
                                feedback.value = "輸入已清除，歷史資料不受影響"
                            }
                        )
                    }
                }
            }
        }
    }
}
