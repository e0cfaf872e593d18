/*
 * A text button that closes the pending delete prompt by setting the shared delete index back to
 * null, leaving the saved list unchanged.
 */
package tw.galrolin.navigator

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CancelDeleteButton(
    private val deleteIndexState: MutableState<Int?>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        TextButton(
            onClick = { deleteIndexState.value = null }
        ) {
            Text("Close")
        }
    }
}
