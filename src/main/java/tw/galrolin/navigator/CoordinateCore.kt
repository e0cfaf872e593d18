/*
 * Converts between longitude/latitude in degrees and TM2 plane X/Y in metres, using GRS80
 * ellipsoid terms, a 121°E central meridian and 0.9999 scale. forward expands series in the
 * longitude offset around the meridian arc. inverse does the reverse: it recovers a footpoint
 * latitude from Y, then corrects it with series in the scaled easting. Both reject bad input
 * through require with IllegalArgumentException. The object holds only constants, so calls need no
 * order.
 */
package tw.galrolin.navigator

import kotlin.math.pow

/**
 * 台灣 TM2 座標與經緯度互轉，
 * 不能隨便改動參數（中央經線 121°E、係數 0.9999、GRS80 橢球體）。
 */
object CoordinateCore {

    private const val A = 6378137.0
    private const val INV_F = 298.257222101
    private val f = 1.0 / INV_F
    /**
     * e2 is the first eccentricity squared taken from the flattening, and ep2 is the second
     * eccentricity squared.
     */
    private val e2 = f * (2 - f)
    private val ep2 = e2 / (1 - e2)
    private val e4 = e2 * e2
    private val e6 = e4 * e2

    private const val ORIGIN = 121.0
    private const val K = 0.9999

    fun forward(lon: Double, lat: Double): XY {
        // NaN or infinite values fail here, so the series below only see points inside the
        // withinTaiwan box.
        require(lon.isFinite() && lat.isFinite() && withinTaiwan(lon, lat)) {
            "超出台灣 TM2 121 適用範圍"
        }

        val latRad = Math.toRadians(lat)
        // The offset from the central meridian sets the sign of the easting, e.g. 120.0°E gives
        // −1° ≈ −0.01745 rad.
        val lonRad = Math.toRadians(lon - ORIGIN)
        val sinPhi = kotlin.math.sin(latRad)
        val cosPhi = kotlin.math.cos(latRad)
        val tanPhi = kotlin.math.tan(latRad)
        val tanPhi2 = tanPhi.pow(2.0)
        val c = ep2 * cosPhi * cosPhi

        val v = A / kotlin.math.sqrt(1 - e2 * sinPhi * sinPhi)
        val a = cosPhi * lonRad

        // This is the meridian arc length from the equator to lat. y has no false northing added,
        // so it is this arc scaled plus small terms.
        val m =
            A * (
                (1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * latRad -
                    (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * kotlin.math.sin(2 * latRad) +
                    (15 * e4 / 256 + 45 * e6 / 1024) * kotlin.math.sin(4 * latRad) -
                    (35 * e6 / 3072) * kotlin.math.sin(6 * latRad)
                )

        // The series is odd in a, and 250000 is the false easting, so a point on 121°E gets x =
        // 250000 exactly.
        val x =
            K * v * (
                a +
                    (1 - tanPhi2 + c) * a.pow(3.0) / 6 +
                    (5 - 18 * tanPhi2 + tanPhi2.pow(2.0) + 72 * c - 58 * ep2) * a.pow(5.0) / 120
                ) + 250000

        val y =
            K * (
                m +
                    v * tanPhi * (
                        a.pow(2.0) / 2 +
                            (5 - tanPhi2 + 9 * c + 4 * c * c) * a.pow(4.0) / 24 +
                            (61 - 58 * tanPhi2 + tanPhi2.pow(2.0) + 600 * c - 330 * ep2) * a.pow(6.0) / 720
                    )
                )

        return XY(x, y)
    }

    fun inverse(x: Double, y: Double): LonLat {
        // The X/Y box is wider than the lon/lat box, so passing here does not yet prove the result
        // lies in Taiwan.
        require(x.isFinite() && y.isFinite() && x in 50000.0..450000.0 && y in 2000000.0..3100000.0) {
            "X／Y 超出合理範圍"
        }

        val m = y / K
        // mu is the rectifying latitude from the arc length, and it seeds the footpoint series
        // phi1.
        val mu = m / (A * (1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256))
        val e1 = (1 - kotlin.math.sqrt(1 - e2)) / (1 + kotlin.math.sqrt(1 - e2))

        val phi1 =
            mu +
                (3 * e1 / 2 - 27 * e1.pow(3.0) / 32) * kotlin.math.sin(2 * mu) +
                (21 * e1 * e1 / 16 - 55 * e1.pow(4.0) / 32) * kotlin.math.sin(4 * mu) +
                (151 * e1.pow(3.0) / 96) * kotlin.math.sin(6 * mu) +
                (1097 * e1.pow(4.0) / 512) * kotlin.math.sin(8 * mu)

        val sinPhi1 = kotlin.math.sin(phi1)
        val cosPhi1 = kotlin.math.cos(phi1)
        val tanPhi1 = kotlin.math.tan(phi1)
        val tanPhi1_2 = tanPhi1.pow(2.0)
        val c1 = ep2 * cosPhi1 * cosPhi1

        val n1 = A / kotlin.math.sqrt(1 - e2 * sinPhi1 * sinPhi1)
        val r1 = A * (1 - e2) / (1 - e2 * sinPhi1 * sinPhi1).pow(1.5)
        // d is the scaled easting offset. When x = 250000, d is 0, so lon = 121° and lat = phi1.
        val d = (x - 250000) / (n1 * K)

        val lat =
            phi1 -
                (n1 * tanPhi1 / r1) * (
                    d * d / 2 -
                        (5 + 3 * tanPhi1_2 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * d.pow(4.0) / 24 +
                        (61 + 90 * tanPhi1_2 + 298 * c1 + 45 * tanPhi1_2 * tanPhi1_2 - 252 * ep2 - 3 * c1 * c1) * d.pow(6.0) / 720
                    )

        val lon =
            Math.toRadians(ORIGIN) +
                (
                    d -
                        (1 + 2 * tanPhi1_2 + c1) * d.pow(3.0) / 6 +
                        (5 - 2 * c1 + 28 * tanPhi1_2 - 3 * c1 * c1 + 8 * ep2 + 24 * tanPhi1_2 * tanPhi1_2) * d.pow(5.0) / 120
                    ) / cosPhi1

        val result = LonLat(Math.toDegrees(lon), Math.toDegrees(lat))
        // This is a second check after conversion, because a corner of the X/Y box can map outside
        // the lon/lat box.
        require(withinTaiwan(result.lon, result.lat)) { "這組座標不在台灣適用範圍" }
        return result
    }

    /**
     * Both bounds are inclusive.
     */
    fun withinTaiwan(lon: Double, lat: Double) =
        lon in 119.9..122.2 && lat in 20.3..26.8

    data class XY(val x: Double, val y: Double)
    data class LonLat(val lon: Double, val lat: Double)
}
