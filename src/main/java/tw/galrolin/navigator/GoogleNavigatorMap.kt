/*
 * Embeds a Google Maps MapView in Compose and keeps it in step with the caller's target, GPS fix,
 * saved places and layer choice. The view is built once per context, and its lifecycle is driven
 * by hand. When getMapAsync delivers the map, it is stored in state. Setting that state launches
 * the effects that set the map type, move the camera and redraw markers, while taps report a
 * LonLat through onPick.
 */
package tw.galrolin.navigator

import android.location.Location
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import tw.galrolin.navigator.CoordinateCore.LonLat

@Composable
fun GoogleNavigatorMap(
    target: LonLat?,
    gps: Location?,
    saved: List<Saved>,
    showSaved: Boolean,
    layer: String,
    onPick: (LonLat) -> Unit,
) {
    val context = LocalContext.current
    // The click listeners are set only once, so reading handlePick at click time calls the newest
    // onPick rather than the first one.
    val handlePick by rememberUpdatedState(onPick)
    var googleMap by remember { mutableStateOf<GoogleMap?>(null) }

    // Remembered per context so recomposition reuses one view; onCreate gets null because no saved
    // state is kept.
    val mapView = remember(context) {
        MapView(context).apply {
            onCreate(null)
            getMapAsync { map ->
                googleMap = map
                map.uiSettings.isCompassEnabled = true
                map.uiSettings.isMapToolbarEnabled = false
                map.uiSettings.isZoomControlsEnabled = false
                // Initial overview camera position
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(23.7, 121.0), 8f))
                map.setOnMapClickListener { point -> handlePick(LonLat(point.longitude, point.latitude)) }
                map.setOnMapLongClickListener { point -> handlePick(LonLat(point.longitude, point.latitude)) }
            }
        }
    }

    DisposableEffect(mapView) {
        mapView.onStart()
        mapView.onResume()
        // The map is dropped before the view is destroyed, so effects keyed on it relaunch with
        // null and return early; the lifecycle calls run in reverse of their start order.
        onDispose {
            googleMap = null
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }

    LaunchedEffect(googleMap, layer) {
        // Any other layer name falls back to the normal map type.
        googleMap?.mapType = when (layer) {
            "google_satellite" -> GoogleMap.MAP_TYPE_SATELLITE
            "google_terrain" -> GoogleMap.MAP_TYPE_TERRAIN
            "google_hybrid" -> GoogleMap.MAP_TYPE_HYBRID
            else -> GoogleMap.MAP_TYPE_NORMAL
        }
    }

    LaunchedEffect(googleMap, target) {
        val current = googleMap ?: return@LaunchedEffect
        // A null target leaves the camera where it is; otherwise the camera zooms to 16 on the
        // destination, with LatLng taking latitude first.
        target?.let { destination ->
            current.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(destination.lat, destination.lon), 16f))
        }
    }

    LaunchedEffect(googleMap, gps, target, saved, showSaved) {
        val current = googleMap ?: return@LaunchedEffect
        // All markers are removed and rebuilt whenever any key changes, so a marker for a dropped
        // item never lingers.
        current.clear()
        if (showSaved) {
            saved.forEach { item ->
                current.addMarker(MarkerOptions().position(LatLng(item.lat, item.lon)).title(item.label))
            }
        }
        gps?.let { here ->
            current.addMarker(MarkerOptions().position(LatLng(here.latitude, here.longitude)).title("手機 GPS"))
        }
        target?.let { destination ->
            current.addMarker(MarkerOptions().position(LatLng(destination.lat, destination.lon)).title("目的地"))
        }
    }

    AndroidView(
        factory = { mapView },
        modifier = Modifier.fillMaxSize().clipToBounds(),
    )
}
