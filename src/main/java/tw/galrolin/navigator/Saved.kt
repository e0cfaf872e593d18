package tw.galrolin.navigator

/** One saved record, WGS-84 longitude and latitude. */
data class Saved(val label: String, val lon: Double, val lat: Double)
