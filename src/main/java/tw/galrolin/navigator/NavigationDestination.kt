/*
 * Turns typed projected XY or WGS-84 text into a checked longitude/latitude pair and builds an
 * external navigation URI for it. resolve parses both inputs, prefers the source named by
 * lastSource (or a picked map point), and falls back to the other.
 */
package tw.galrolin.navigator

internal object NavigationDestination {
    internal const val AMAP_PACKAGE: String = "com.autonavi.minimap"

    enum class Source { XY, WGS84, MAP }

    fun externalNavigationUri(
        packageName: String,
        destination: CoordinateCore.LonLat,
    ): String {
        // Unlike the parsers, which return null, bad coordinates here throw
        // IllegalArgumentException.
        require(destination.lat.isFinite() && destination.lon.isFinite())
        require(destination.lat in -90.0..90.0 && destination.lon in -180.0..180.0)
        // Locale.US keeps a dot decimal separator, e.g. 25.0 becomes "25.00000000".
        val lat = String.format(java.util.Locale.US, "%.8f", destination.lat)
        val lon = String.format(java.util.Locale.US, "%.8f", destination.lon)
        // Any package other than AMAP_PACKAGE gets a geo URI with the comma encoded as %2C.
        return if (packageName == AMAP_PACKAGE) {
            "androidamap://navi?sourceApplication=CoordinateNavigator&lat=$lat&lon=$lon&dev=1&style=0"
        } else {
            "geo:0,0?q=$lat%2C$lon"
        }
    }

    fun fromXY(x: String, y: String): CoordinateCore.LonLat? {
        val nx = x.trim().toDoubleOrNull() ?: return null
        val ny = y.trim().toDoubleOrNull() ?: return null
        return try {
            CoordinateCore.inverse(nx, ny)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    fun fromWgs(lon: String, lat: String): CoordinateCore.LonLat? {
        val nlon = lon.trim().toDoubleOrNull() ?: return null
        val nlat = lat.trim().toDoubleOrNull() ?: return null
        // A NaN value fails the range check too.
        if (!nlon.isFinite() || !nlat.isFinite() || nlon !in -180.0..180.0 || nlat !in -90.0..90.0) {
            return null
        }
        return CoordinateCore.LonLat(nlon, nlat)
    }

    fun resolve(
        x: String,
        y: String,
        lon: String,
        lat: String,
        lastSource: Source,
        pickedMap: CoordinateCore.LonLat?,
    ): CoordinateCore.LonLat? {
        val fromXY = fromXY(x, y)
        val fromWgs = fromWgs(lon, lat)
        return when (lastSource) {
            Source.XY -> fromXY ?: fromWgs
            Source.WGS84 -> fromWgs ?: fromXY
            // With no picked point, MAP falls back to XY, then WGS-84.
            Source.MAP -> pickedMap ?: fromXY ?: fromWgs
        }
    }
}
