/*
 * Drives NavigatorScreen under Robolectric through its Compose semantics tree. Helpers find nodes
 * by visible text or content description, type into fields and tap buttons. Tests then assert on
 * texts, enabled state, started intents, permission requests, the clipboard and saved entries.
 * show() must run before any node lookup, and tests that seed storage, packages or permissions do
 * so before show() so the screen is composed with that state. The generation counter keys the
 * screen, so bumping it builds a fresh screen over the same activity.
 */
package tw.galrolin.navigator

import android.Manifest
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.AnnotatedString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The navigator as it shows behind the licence gate; tests begin behind the gate. */
@RunWith(AndroidJUnit4::class)
class NavigatorScreenTest {
    /**
     * The rule hosts a plain ComponentActivity; shadowOf(activity) later reads the intents it
     * started and the permissions it requested.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val activity get() = compose.activity
    /**
     * Collects each value the screen passes to its dark-mode callback, in order;
     * darkModeSwitchAsksForDarkMode expects exactly one true.
     */
    private val darkChanges = mutableListOf<Boolean>()
    /**
     * Key around the screen in show(); incrementing it discards the composed NavigatorScreen and
     * its remembered state and composes a new one.
     */
    private val generation = mutableIntStateOf(0)
    /**
     * The Taipei longitude as the screen shows it, to six decimals: 121.5654 typed becomes
     * 121.565400.
     */
    private val lonText = "121.565400"
    /**
     * How the history list shows the Taipei point: longitude first, then latitude, both to six
     * decimals.
     */
    private val savedTaipei = "121.565400, 25.033000"

    /**
     * Content is set once per test; key(generation) lets a test rebuild the screen without calling
     * setContent again.
     */
    private fun show() = compose.setContent {
        MaterialTheme(LightNavigatorColors) {
            key(generation.intValue) { NavigatorScreen(false) { darkChanges += it } }
        }
    }

    /**
     * performTextReplacement replaces the whole field, so typing into a field that already holds
     * text overwrites it, as the second X entry in twd97EntryFillsLonLatAndTheDestination needs.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)
    /**
     * onNodeWithText must match exactly one node; where a label repeats, the tests use
     * onAllNodesWithText instead.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    // The input panel scrolls under the map, so its actions are scrolled into view first.
    private fun tapPanel(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun tapAction(label: String) = compose.onNodeWithContentDescription(label).performClick()
    private fun shown(text: String) = compose.onNodeWithText(text).assertExists()
    private fun gone(text: String) = compose.onNodeWithText(text).assertDoesNotExist()
    /**
     * A long press on the navigation button opens the chooser of other apps; the button is
     * scrolled into view first, as in tapPanel.
     */
    private fun longPressNavigation() = compose.onNodeWithText("Google 導航").performScrollTo().performTouchInput { longClick() }
    /**
     * An empty field is recognised by its editable text being the empty string, because the node
     * is still found by its label.
     */
    private fun fieldIsEmpty(label: String) = compose.onNodeWithText(label)
        .assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))

    /**
     * Enters Taipei as longitude and latitude; the screen then fills X/Y and sets a destination,
     * which the navigation, route, mark and save tests need.
     */
    private fun enterTaipei() {
        type("經度 Longitude", "121.5654")
        type("緯度 Latitude", "25.0330")
    }

    /**
     * Pops the next intent the activity started, so each call consumes one; it is null when
     * nothing was started.
     */
    private fun startedIntent(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun twd97EntryFillsLonLatAndTheDestination() {
        show()
        // An X this far out cannot be converted, so the error shows and navigation stays disabled.
        type("X 座標", "999999")
        type("Y 座標", "2769551.84")
        shown("TWD97 X／Y 無法換算，請確認座標在台灣範圍內")
        compose.onNodeWithText("Google 導航").assertIsNotEnabled()
        // Replacing X with an in-range value converts the pair to 121.565400 and 25.033000, the
        // same point that enterTaipei types.
        type("X 座標", "307056.82")
        shown(lonText)
        shown("25.033000")
        shown("已由 TWD97 換算經緯度")
        compose.onNodeWithText("Google 導航").assertIsEnabled()
        compose.onNodeWithText("標記工地").assertIsEnabled()
    }

    @Test
    fun wgs84EntryFillsXyInsideTaiwanOnly() {
        show()
        // Longitude 100 with latitude 10 lies outside the TM2 121 zone, so no X is written.
        type("經度 Longitude", "100")
        type("緯度 Latitude", "10")
        shown("超出台灣 TM2 121 適用範圍")
        fieldIsEmpty("X 座標")
        enterTaipei()
        // The expected X/Y come from CoordinateCore.forward formatted by num to two decimals, so
        // no projected values are hard-coded.
        val xy = CoordinateCore.forward(121.5654, 25.0330)
        shown(num(xy.x, 2))
        shown(num(xy.y, 2))
        shown("已由經緯度換算 TWD97")
    }

    @Test
    fun clearInputEmptiesTheFieldsAndTheDestination() {
        show()
        enterTaipei()
        tapPanel("清除輸入")
        // All four inputs must be empty, including X and Y, which were filled from the typed pair
        // rather than typed.
        listOf("X 座標", "Y 座標", "經度 Longitude", "緯度 Latitude").forEach(::fieldIsEmpty)
        compose.onNodeWithText("Google 導航").assertIsNotEnabled()
        compose.onNodeWithText("儲存座標").assertIsNotEnabled()
    }

    @Test
    fun darkModeSwitchAsksForDarkMode() {
        show()
        // The screen was created with false, so one tap asks for dark mode exactly once, with
        // true.
        compose.onNodeWithContentDescription("暗黑模式").performClick()
        assertEquals(listOf(true), darkChanges)
    }

    @Test
    fun locateWithPermissionFillsThePlaceFromTheNextFix() {
        // Fine location is granted before show(), so the locate action waits for a fix instead of
        // requesting permission.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        show()
        tapAction("定位到目前位置")
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            longitude = 121.5654
            latitude = 25.0330
            // An accuracy of 4.27 m is shown rounded to one decimal, as ± 4.3 m.
            accuracy = 4.27f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The shadow LocationManager hands the fix to registered listeners; idling the main looper
        // then runs the callbacks and recomposes before the assertions.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        shown("GPS 已定位")
        shown("精度 ± 4.3 m")
        shown(lonText)
        shown("已帶入目前 GPS 座標")
    }

    @Test
    fun locateWithoutPermissionAsksAndARefusalIsShown() {
        show()
        tapAction("定位到目前位置")
        // Without a grant, the screen requests fine and coarse location together, in this order.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions,
        )
        // The deprecated activity callback is called directly to return a refusal of both
        // permissions for the screen's request.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED),
        )
        shown("未取得定位權限，無法使用 GPS")
        fieldIsEmpty("經度 Longitude")
    }

    @Test
    fun placeholderMapTogglesFullMap() {
        show()
        // With no Google Maps key configured, the map area shows this placeholder.
        shown("地圖尚未設定（未提供 Google Maps 金鑰）")
        tapAction("全螢幕")
        // The full-screen map hides the TWD97 / TM2 121 text, and 縮小 brings it back.
        gone("TWD97 / TM2 121")
        tapAction("縮小")
        shown("TWD97 / TM2 121")
    }

    @Test
    fun layersDialogKeepsTheChosenLayer() {
        show()
        tapAction("圖層")
        compose.onNodeWithContentDescription("絲娃蒂").assertExists()
        tap("衛星")
        // Reopening the dialog after 關閉 must still show 衛星 selected, so the choice outlives the
        // dialog.
        tap("關閉")
        gone("衛星")
        tapAction("圖層")
        compose.onNodeWithText("衛星").assertIsSelected()
    }

    @Test
    fun navigationTapStartsGoogleNavigationAndRecordsIt() {
        show()
        enterTaipei()
        tapPanel("Google 導航")
        val intent = startedIntent()
        // Navigation is pinned to the Google Maps package, with the destination written latitude
        // first and to eight decimals.
        assertEquals("com.google.android.apps.maps", intent.`package`)
        assertEquals("google.navigation:q=25.03300000,121.56540000", intent.dataString)
        // Starting navigation also records the point, which the history list then shows.
        tapPanel("歷史紀錄")
        shown(savedTaipei)
    }

    @Test
    fun routePlanningAsksGoogleMapsForARoute() {
        show()
        enterTaipei()
        tapPanel("規劃路線")
        val intent = startedIntent()
        assertEquals("com.google.android.apps.maps", intent.`package`)
        // Route planning sends a directions URL that carries only a destination, again
        // latitude,longitude to eight decimals.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=25.03300000,121.56540000", intent.dataString)
    }

    @Test
    fun longPressListsOtherNavigationAppsAndStartsTheChosenOne() {
        // A fake app is registered with the shadow PackageManager before show(). Its activity
        // accepts VIEW intents with the geo scheme, so the long-press chooser lists it under the
        // label 山徑導航.
        val app = "org.example.trails"
        val info = ActivityInfo().apply {
            packageName = app
            name = "$app.Navigate"
            nonLocalizedLabel = "山徑導航"
            applicationInfo = ApplicationInfo().apply { packageName = app }
        }
        val packages = shadowOf(activity.packageManager)
        packages.addOrUpdateActivity(info)
        packages.addIntentFilterForActivity(
            ComponentName(app, info.name),
            IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("geo") },
        )
        show()
        enterTaipei()
        longPressNavigation()
        tap("山徑導航")
        val intent = startedIntent()
        assertEquals(app, intent.`package`)
        // The expected data comes from NavigationDestination.externalNavigationUri for this
        // package and point, so the test follows whatever URI that function builds.
        assertEquals(
            NavigationDestination.externalNavigationUri(app, CoordinateCore.LonLat(121.5654, 25.0330)),
            intent.dataString,
        )
        // Picking an app closes the chooser; after a second long press, 取消 closes it too.
        gone("山徑導航")
        longPressNavigation()
        tap("取消")
        gone("山徑導航")
    }

    @Test
    fun longPressWithNoOtherAppOffersTheLonLatToCopy() {
        show()
        enterTaipei()
        longPressNavigation()
        tap("複製經緯度")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // The copied text is latitude,longitude to six decimals, the reverse order of the history
        // listing.
        assertEquals("25.033000,121.565400", clipboard!!.primaryClip!!.getItemAt(0).text)
        shown("已複製目的地經緯度")
        longPressNavigation()
        // A second long press shows the destination as text in a dialog that 關閉 dismisses.
        shown("目的地經緯度：25.033000,121.565400")
        tap("關閉")
        gone("目的地經緯度：25.033000,121.565400")
    }

    @Test
    fun markSiteSavesTheNameOrADefault() {
        show()
        enterTaipei()
        tapPanel("標記工地")
        type("工地名稱", "工地A")
        tap("儲存")
        shown("已儲存「工地A」")
        tapPanel("標記工地")
        // Saving with the name left blank uses the default name 未命名工地.
        tap("儲存")
        shown("已儲存「未命名工地」")
    }

    @Test
    fun saveCoordinateSavesTheDestination() {
        show()
        enterTaipei()
        tapPanel("儲存座標")
        // Save coordinate stores the point under the fixed name 已儲存座標, and the message quotes that
        // name.
        shown("已儲存「已儲存座標」")
        tapPanel("歷史紀錄")
        shown(savedTaipei)
    }

    @Test
    fun historyLoadsDeletesAndClearsWithConfirmation() {
        // Storage is seeded through writeSaved before the screen is composed, so history opens
        // with two entries: Taipei and 120.6736, 24.1477.
        writeSaved(activity, listOf(Saved("工地A", 121.5654, 25.0330), Saved("工地B", 120.6736, 24.1477)))
        show()
        tapPanel("歷史紀錄")
        shown(savedTaipei)
        shown("120.673600, 24.147700")
        // Tapping an entry loads it as the destination and closes the history list, so 工地B is no
        // longer shown.
        tap("工地A")
        gone("工地B")
        shown(lonText)
        shown("已載入歷史座標")

        tapPanel("歷史紀錄")
        // Index 1 is the second 刪除 node, the one for 工地B. The first delete is dismissed with Close
        // and the entry stays; the second is confirmed with Remove.
        compose.onAllNodesWithText("刪除")[1].performClick()
        tap("Close")
        shown("工地B")
        compose.onAllNodesWithText("刪除")[1].performClick()
        tap("Remove")
        gone("工地B")
        shown("工地A")

        // Clearing everything asks for confirmation: 取消 keeps the list, while 清除 empties it and
        // shows the empty-list text.
        tap("全部清除")
        tap("取消")
        shown("工地A")
        tap("全部清除")
        tap("清除")
        shown("尚未儲存任何座標")
    }

    @Test
    fun savedEntriesAreReadBackWhenTheScreenIsCreatedAgain() {
        show()
        enterTaipei()
        tapPanel("儲存座標")
        // Bumping the key builds a new screen, so its inputs are empty, yet history still lists
        // the point. This shows that saves reach storage and not only screen state.
        generation.intValue++
        fieldIsEmpty("經度 Longitude")
        tapPanel("歷史紀錄")
        shown(savedTaipei)
    }
}
