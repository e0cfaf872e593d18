/*
 * Composable save button that hands the coordinate fields, target, saved list and feedback state
 * to savePlace under the typed site name, then closes the name dialog by clearing its flag.
 */
package tw.galrolin.navigator

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class NavigatorSaveButton(
    private val x: MutableState<String>,
    private val y: MutableState<String>,
    private val lon: MutableState<String>,
    private val lat: MutableState<String>,
    private val preferredInput: MutableState<String>,
    private val context: Context,
    private val siteName: MutableState<String>,
    private val target: MutableState<CoordinateCore.LonLat?>,
    private val saved: MutableState<List<Saved>>,
    private val feedback: MutableState<String>,
    private val nameDialog: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton({
            savePlace(
                context, x, y, lon, lat, preferredInput, target, saved, feedback,
                siteName.value.ifBlank { "未命名工地" })
            nameDialog.value = false
        }, content = { Text("儲存") })
    }
}
