/*
 * Renders a text button whose click sets the caller-owned fallback state to null, the same reset
 * CopyDestinationButton performs after copying.
 */
package tw.galrolin.navigator

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FallbackDismissButton(
    private val otherNavigationFallbackState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            otherNavigationFallbackState.value = null
        }) {
            Text("關閉")
        }
    }
}
