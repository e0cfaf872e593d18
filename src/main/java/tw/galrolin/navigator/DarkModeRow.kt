/*
 * Draws one header row: a logo, a one-line title, and a dark-mode switch between a sun icon and a
 * moon icon. The row keeps no state of its own. It shows the `dark` flag it is given and passes
 * each toggle to `onDark`, so the caller must store the new value for the switch to move. All
 * colors come from the passed `ColorScheme`.
 */
package tw.galrolin.navigator

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun DarkModeRow(c: ColorScheme, dark: Boolean, onDark: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MapPinLogo(26.dp)
        Spacer(Modifier.width(6.dp))
        // `weight(1f)` gives the title the width left over after the fixed-size items. With one
        // line and an ellipsis, a long title is cut short instead of pushing the switch off the
        // row.
        Text("座標導航助手", Modifier.weight(1f), c.onSurface, fontSize = 17.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // The active mode's icon is tinted `primary`. With `dark` false, the sun is `primary` and
        // the moon is `onSurfaceVariant`. The moon icon below swaps these.
        Icon(Icons.Outlined.LightMode, null, Modifier.size(17.dp), tint = if (dark) c.onSurfaceVariant else c.primary)
        // Both icons pass a null description, so this label is the only description the control
        // has.
        Switch(dark, onDark, Modifier.padding(horizontal = 2.dp).semantics { contentDescription = "暗黑模式" })
        Icon(Icons.Outlined.DarkMode, null, Modifier.size(17.dp), tint = if (dark) c.primary else c.onSurfaceVariant)
    }
}
