/*
 * Renders a text button that sets the caller-owned selection state to null. Unlike
 * FallbackDismissButton, it leaves the fallback state untouched.
 */
package tw.galrolin.navigator

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OtherNavigationDismissButton(
    private val otherNavigationSelectionState: MutableState<OtherNavigationSelection?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            otherNavigationSelectionState.value = null
        }) {
            Text("取消")
        }
    }
}
