package tw.galrolin.navigator

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import androidx.compose.runtime.MutableState

class NavigatorLocationListener internal constructor(
    private val location: MutableState<Location?>,
    private val status: MutableState<String>,
    private val pendingGps: MutableState<Boolean>,
    private val preferredInput: MutableState<String>,
    private val target: MutableState<CoordinateCore.LonLat?>,
    private val lon: MutableState<String>,
    private val lat: MutableState<String>,
    private val x: MutableState<String>,
    private val y: MutableState<String>,
    private val feedback: MutableState<String>
) : LocationListener {
    override fun onLocationChanged(loc: Location) {
        location.value = loc
        status.value = "GPS 已定位"
        // The place fields are filled only while a GPS fill is pending. Other fixes update just
        // the location and status.
        if (pendingGps.value) {
            setPlace(
                preferredInput, target, lon, lat, x, y, feedback,
                CoordinateCore.LonLat(loc.longitude, loc.latitude), "已帶入目前 GPS 座標"
            )
            // This is cleared after one fill, so later fixes don't overwrite the fields again.
            pendingGps.value = false
        }
    }

    // These are abstract before API 30, so a provider switched on or off would crash older phones
    // without them. A change of provider leaves the fields as they are.
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    @Deprecated("Not called from API 29 on")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
