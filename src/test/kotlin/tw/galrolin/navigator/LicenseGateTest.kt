/*
 * Robolectric tests that launch MainActivity with ActivityScenario and drive its licence gate
 * through the Compose test rule. The tests check that the navigator stays hidden, using the
 * absence of the dark-mode control as the sign. Answers from the licence flow are compared with
 * what a fresh LicenseManager returns for the same input, not with fixed text. One test draws the
 * first screen into a bitmap to check that a stored dark setting takes effect.
 */
package tw.galrolin.navigator

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** MainActivity as a user starts it: the licence gate, which no test passes. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LicenseGateTest {
    /**
     * An empty compose rule, because ActivityScenario starts the activity and the rule only
     * attaches to its composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    @After
    fun close() {
        // scenario stays null if a test failed before launch, and then close does nothing.
        scenario?.close()
    }

    /**
     * Polls for up to 10 000 ms until the button is enabled; a failed assertIsEnabled is caught
     * and counts as not yet.
     */
    private fun waitForButton(label: String) = compose.waitUntil(10_000) {
        runCatching { compose.onNodeWithText(label).assertIsEnabled() }.isSuccess
    }

    private fun assertLocked() {
        compose.onNodeWithText("此手機尚未授權，請輸入手機門號").assertExists()
        compose.onNodeWithContentDescription("暗黑模式").assertDoesNotExist()
    }

    @Test
    fun launchShowsTheGateAndNoNavigator() {
        launch()
        assertLocked()
    }

    @Test
    fun phoneRequestNeedsANumberAndKeepsTheGateLocked() {
        launch()
        compose.onNodeWithText("申請／接續授權").assertIsNotEnabled()
        // This first number is expected to fail the format check, whose message is asserted before
        // the second number is tried.
        compose.onNodeWithText("手機號碼").performTextInput("0812345678")
        compose.onNodeWithText("申請／接續授權").assertIsEnabled().performClick()
        waitForButton("申請／接續授權")
        compose.onNodeWithText("請輸入正確的台灣手機門號").assertExists()
        compose.onNodeWithText("手機號碼").performTextReplacement("0912345678")
        compose.onNodeWithText("申請／接續授權").performClick()
        waitForButton("申請／接續授權")
        // requestPhone is called again here, and the screen is expected to show the same message.
        compose.onNodeWithText(LicenseManager(context).requestPhone("0912345678").message).assertExists()
        compose.onNodeWithContentDescription("暗黑模式").assertDoesNotExist()
    }

    @Test
    fun recheckKeepsTheGateLocked() {
        launch()
        compose.onNodeWithText("若剛完成授權，請重新檢查").performClick()
        waitForButton("若剛完成授權，請重新檢查")
        assertLocked()
    }

    @Test
    fun legacyCodeIsTakenOnlyAtFullLengthAndShowsTheManagersAnswer() {
        launch()
        compose.onNodeWithText("舊版授權碼／ID 驗證").performClick()
        // A 48-character code: 47 characters leave the button disabled, and one more enables it.
        val code = "A".repeat(48)
        compose.onNodeWithText("舊版授權碼").performTextInput(code.dropLast(1))
        compose.onNodeWithText("啟用這支手機").assertIsNotEnabled()
        compose.onNodeWithText("舊版授權碼").performTextInput("A")
        compose.onNodeWithText("啟用這支手機").assertIsEnabled().performClick()
        waitForButton("啟用這支手機")
        val answer = LicenseManager(context).activate(code).message
        compose.onNodeWithText(answer).assertExists()
    }

    @Test
    fun savedDarkModeThemesTheStart() {
        // commit writes synchronously, so the setting is stored before the activity reads it.
        context.getSharedPreferences("coordinate_navigator", Context.MODE_PRIVATE).edit()
            .putBoolean("dark_mode", true).commit()
        launch()
        scenario!!.onActivity { activity ->
            val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The pixel 4 px in from the bottom-left corner of the content view must be the dark
            // background colour.
            assertEquals(DarkNavigatorColors.background.toArgb(), bitmap.getPixel(4, view.height - 4))
        }
    }
}
