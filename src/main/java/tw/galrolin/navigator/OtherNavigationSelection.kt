/*
 * Pairs a resolved destination with the navigation app choices offered for it.
 */
package tw.galrolin.navigator

internal data class OtherNavigationSelection(
    val destination: CoordinateCore.LonLat,
    val choices: List<OtherNavigationChoice>,
)
