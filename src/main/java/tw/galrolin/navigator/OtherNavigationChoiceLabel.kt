package tw.galrolin.navigator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class OtherNavigationChoiceLabel(
    private val choice: OtherNavigationChoice,
) {
    /**
     * Takes the enclosing button's RowScope because Modifier.weight is only available inside a
     * row.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The label takes the remaining width so the chevron stays at the end of the row.
        with(rowScope) {
            Text(text = choice.label, modifier = Modifier.weight(1f))
        }
        // The chevron is decorative, so its null description leaves only the label text for
        // accessibility services.
        Icon(imageVector = Icons.Outlined.ChevronRight, contentDescription = null)
    }
}
