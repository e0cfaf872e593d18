/*
 * Draws the map area as a Box of stacked layers. The bottom layer is the Google map or, when the
 * build flag says no Maps key was given, a centred notice. A translucent title row with the
 * dark-mode switch runs across the top, and a column of map actions sits in the bottom-right
 * corner. Later children of a Box draw over earlier ones, so the title row and the actions sit
 * above the map. MapAction and MapPinLogo are small pieces for these overlays.
 */
package tw.galrolin.navigator

import android.location.Location
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The map, or a plain panel when Google Maps is not set up, with the title row and the map
 * actions laid over it.
 */
@Composable
internal fun MapPanel(
    fullMap: Boolean,
    modifier: Modifier,
    target: CoordinateCore.LonLat?,
    current: Location?,
    markers: List<Saved>,
    markersVisible: Boolean,
    selectedLayer: String,
    dark: Boolean,
    onDarkChange: (Boolean) -> Unit,
    onDestinationSelected: (CoordinateCore.LonLat) -> Unit,
    onMoreLayers: () -> Unit,
    onLocateMe: () -> Unit,
    onToggleFullMap: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The surfaceVariant background fills the whole panel, so it is what shows behind the notice
    // when there is no map.
    Box(modifier.background(colors.surfaceVariant)) {
        // BuildConfig fields are compile-time constants, so this branch is fixed for a given build
        // and never switches while the app runs.
        if (BuildConfig.GOOGLE_MAPS_CONFIGURED) {
            GoogleNavigatorMap(target, current, markers, markersVisible, selectedLayer, onDestinationSelected)
        } else {
            Text(
                "地圖尚未設定（未提供 Google Maps 金鑰）",
                Modifier.align(Alignment.Center).padding(24.dp),
                color = colors.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // Drawn after the map and at 90% opacity, so the map stays faintly visible under the title
        // row.
        Surface(Modifier.fillMaxWidth().align(Alignment.TopCenter), color = colors.surface.copy(alpha = .9f)) {
            DarkModeRow(colors, dark, onDarkChange)
        }
        Column(
            Modifier.align(Alignment.BottomEnd).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            MapActions(onMoreLayers, onLocateMe, fullMap, onToggleFullMap)
        }
    }
}

/** A round icon button; the label is its accessible name. */
@Composable
internal fun MapAction(label: String, icon: ImageVector, onClick: () -> Unit) {
    Surface(onClick, Modifier.size(44.dp), shape = CircleShape, color = MaterialTheme.colorScheme.surface, shadowElevation = 3.dp) {
        Box(contentAlignment = Alignment.Center) {
            // The label is passed as the icon's content description, which is how screen readers
            // and tests find the button.
            Icon(icon, label, Modifier.size(22.dp), MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
internal fun MapPinLogo(size: Dp) {
    // A null content description marks the logo as decorative.
    Image(painterResource(R.drawable.ic_map_pin_logo), null, Modifier.size(size))
}
