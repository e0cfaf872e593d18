/*
 * A text button that removes the saved entry at idx from the shared list, persists the shorter
 * list with writeSaved, then clears the delete index.
 */
package tw.galrolin.navigator

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RemoveSavedButton(
    private val idx: Int,
    private val context: Context,
    private val savedState: MutableState<List<Saved>>,
    private val deleteIndexState: MutableState<Int?>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // If idx is out of range, the filter keeps every entry, but the unchanged list is still
        // written and the index cleared.
        TextButton(
            onClick = {

                savedState.value = savedState.value.filterIndexed { i, _ -> i != idx }

                writeSaved(context, savedState.value)

                deleteIndexState.value = null
            }
        ) {
            Text("Remove")
        }
    }
}
