/*
 * Lists every choice of one selection as a full-width button inside a vertically scrolling column
 * that grows to at most 360 dp. A click hands the context, both shared states, the selection and
 * the tapped choice to openOtherNavigation, so the column changes no state itself.
 */
package tw.galrolin.navigator

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OtherNavigationChoiceColumn(
    private val selection: OtherNavigationSelection,
    private val context: Context,
    private val otherNavigationSelectionState: MutableState<OtherNavigationSelection?>,
    private val otherNavigationFallbackState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Scrollable list with one full-width button per navigation choice.
        Column(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
            for (choice in selection.choices) {
                TextButton(onClick = {
                    onChoiceClick(context, selection, choice, otherNavigationSelectionState, otherNavigationFallbackState)
                }, modifier = Modifier.fillMaxWidth()) {
                    // The button's content lambda runs in a RowScope, and passing this hands that
                    // scope to the label for its weight modifier.
                    OtherNavigationChoiceLabel(choice)(this)
                }
            }
        }
    }

    /**
     * Forwards the click unchanged. Its parameters shadow the class fields of the same names, so
     * the values passed from invoke are the ones used.
     */
    private fun onChoiceClick(
        context: Context,
        selection: OtherNavigationSelection,
        choice: OtherNavigationChoice,
        otherNavigationSelectionState: MutableState<OtherNavigationSelection?>,
        otherNavigationFallbackState: MutableState<String?>,
    ) {
        openOtherNavigation(context, otherNavigationSelectionState, otherNavigationFallbackState, selection, choice)
    }
}
