/*
 * Draws a full-width header row with an optional avatar, a developer label and a close button. The
 * class is itself a composable lambda, so an instance can be passed wherever content is expected.
 * The close button writes false into the shared showLayerSelector state, and whoever reads that
 * state reacts to the change.
 */
package tw.galrolin.navigator

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class NavigatorHeaderRow(
    private val context: Context,
    private val colors: ColorScheme,
    private val showLayerSelector: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes this inner row take all the width the close button leaves, so the
            // button stays at the right edge.
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar is stored as base64 text in a raw resource
                val avatarBitmap = remember(context) {
                    // A missing resource or bad base64 text makes the block yield null instead of
                    // crashing. Bytes that are not an image also give null, because
                    // decodeByteArray returns null for them.
                    runCatching {
                        val base64 = context.resources.openRawResource(R.raw.silvati_avatar)
                            .bufferedReader().use { it.readText() }
                        val bytes = Base64.decode(base64, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                    }.getOrNull()
                }
                // When the avatar could not be loaded, both the image and its spacer are skipped,
                // so the label starts at the left edge.
                if (avatarBitmap != null) {
                    Image(
                        bitmap = avatarBitmap,
                        contentDescription = "絲娃蒂",
                        modifier = Modifier.size(32.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                }
                // The weight makes the label fill what is left after the avatar, and maxLines lets
                // a long label wrap to a second line rather than push the button out.
                Text(
                    "開發者 Sample Dev",
                    Modifier.weight(1f),
                    color = colors.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 2
                )
            }
            TextButton(onClick = { showLayerSelector.value = false })
            { Text("關閉") }
        }
    }
}
