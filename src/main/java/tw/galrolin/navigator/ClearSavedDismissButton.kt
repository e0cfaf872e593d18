/*
 * Closes the clear-saved confirmation by setting the shared flag to false, leaving the saved list
 * and stored data untouched.
 */
package tw.galrolin.navigator

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Dismiss button of the clear-saved dialog.
internal class ClearSavedDismissButton(
    private val confirmClear: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { confirmClear.value = false }) {
            Text("取消")
        }
    }
}
