package tw.galrolin.navigator

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Confirm button of the clear-saved dialog: empties the saved list, persists it and closes the dialog.
internal class ClearSavedConfirmButton(
    private val context: Context,
    private val saved: MutableState<List<Saved>>,
    private val confirmClear: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // saved.value is emptied before writeSaved runs, so the empty list is what gets persisted.
        // The dialog closes only after that write.
        TextButton(onClick = {
            saved.value = emptyList()
            writeSaved(context, saved.value)
            confirmClear.value = false
        }) {
            Text("清除")
        }
    }
}
