/*
 * A navigation app offered to the user: package name plus display label.
 */
package tw.galrolin.navigator

internal data class OtherNavigationChoice(
    val packageName: String,
    val label: String,
)
