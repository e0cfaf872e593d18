/*
 * Shows the saved coordinates as a scrollable list of tappable rows, each with a label, the
 * longitude and latitude, and a delete button. Tapping a row rebuilds its point as a LonLat and
 * passes it to setPlace with the shared input, field, target and feedback states, then sets
 * historyState false. The delete button only records the row index in deleteIndexState, and this
 * code removes nothing itself.
 */
package tw.galrolin.navigator

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SavedListContent(
    private val savedState: MutableState<List<Saved>>,
    private val preferredInputState: MutableState<String>,
    private val lonState: MutableState<String>,
    private val latState: MutableState<String>,
    private val xState: MutableState<String>,
    private val yState: MutableState<String>,
    private val targetState: MutableState<CoordinateCore.LonLat?>,
    private val feedbackState: MutableState<String>,
    private val historyState: MutableState<Boolean>,
    private val deleteIndexState: MutableState<Int?>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
            // The 400 dp height cap combined with verticalScroll lets a long list scroll inside a
            // bounded area instead of growing it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState())
            ) {

                // The empty message is shown on its own, because the loop below then draws no
                // rows.
                if (savedState.value.isEmpty()) {
                    Text("尚未儲存任何座標")
                }

                // Rows follow list order, and i is the list position, not an identifier stored in
                // Saved.
                savedState.value.forEachIndexed { i, saved ->

                    Row(verticalAlignment = Alignment.CenterVertically) {

                        // weight(1f) gives the text column all the row width the delete button
                        // leaves, so the whole text area is the tap target.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clickable {

                                    // The message passed here means the saved coordinate was
                                    // loaded.
                                    setPlace(
                                        input = preferredInputState,
                                        target = targetState,
                                        lon = lonState,
                                        lat = latState,
                                        x = xState,
                                        y = yState,
                                        feedback = feedbackState,
                                        place = CoordinateCore.LonLat(
                                            saved.lon,
                                            saved.lat
                                        ),
                                        message = "已載入歷史座標"
                                    )

                                    // historyState is set false after setPlace runs, in the same
                                    // click.
                                    historyState.value = false
                                }
                                .padding(5.dp)
                        ) {

                            Text(
                                text = saved.label,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )

                            // Longitude is shown before latitude, each formatted by num with 6 as
                            // its second argument.
                            Text(
                                text = "${num(saved.lon, 6)}, ${num(saved.lat, 6)}",
                                fontSize = 11.sp
                            )
                        }

                        // The index stored here is the row's current position in savedState.
                        TextButton(
                            onClick = {
                                deleteIndexState.value = i
                            }
                        ) {
                            Text("刪除")
                        }
                    }

                    // A divider follows every row, including the last one.
                    HorizontalDivider()
                }
            }

    }
}
