/*
 * Builds the Compose UI around a dark-mode flag loaded from private preferences. The flag picks
 * the color scheme and the system bar icon appearance, and NavigatorScreen is shown inside
 * LicenseProtectedNavigator. Toggling writes the flag to state, so the screen recomposes at once,
 * and to preferences, so later launches start in that mode.
 */
package tw.galrolin.navigator

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = getSharedPreferences("coordinate_navigator", MODE_PRIVATE)
        setContent {
            // rememberSaveable restores the value across configuration changes, so preferences are
            // read only when no saved value exists.
            val darkMode = rememberSaveable {
                mutableStateOf(preferences.getBoolean("dark_mode", false))
            }
            val colorScheme = if (darkMode.value) DarkNavigatorColors else LightNavigatorColors

            // Runs after every successful recomposition, so the bar icons follow the current mode;
            // the light appearance is set only when dark mode is off.
            SideEffect {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.isAppearanceLightStatusBars = !darkMode.value
                controller.isAppearanceLightNavigationBars = !darkMode.value
            }

            MaterialTheme(colorScheme = colorScheme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = colorScheme.background,
                ) {
                    LicenseProtectedNavigator {
                        NavigatorScreen(
                            darkMode.value,
                            { enabled ->
                                darkMode.value = enabled
                                // apply writes asynchronously without blocking the UI thread.
                                preferences.edit().putBoolean("dark_mode", enabled).apply()
                            },
                        )
                    }
                }
            }
        }
    }
}
