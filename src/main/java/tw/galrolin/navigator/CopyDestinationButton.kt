/*
 * Renders a text button that copies the destination string to the system clipboard as plain text
 * labelled WGS84. After copying, it clears the caller-owned fallback state and writes a feedback
 * message into the caller-owned feedback state.
 */
package tw.galrolin.navigator

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CopyDestinationButton(
    private val context: Context,
    private val dest: String,
    private val otherNavigationFallbackState: MutableState<String?>,
    private val feedbackState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("WGS84", dest))
            otherNavigationFallbackState.value = null
            feedbackState.value = "已複製目的地經緯度"
        }) {
            Text("複製經緯度")
        }
    }
}
