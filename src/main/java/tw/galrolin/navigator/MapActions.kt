package tw.galrolin.navigator

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.FullscreenExit
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.runtime.Composable

/**
 * Emits three map action buttons in fixed order: layers, locate and full screen. Each button
 * forwards its tap to its callback. No layout container is added, so the caller's layout places
 * them.
 */
@Composable
internal fun MapActions(onLayers: () -> Unit, onLocate: () -> Unit, fullScreen: Boolean, onFullscreen: () -> Unit) {
    MapAction("圖層", Icons.Outlined.Layers, onLayers)
    MapAction("定位到目前位置", Icons.Outlined.MyLocation, onLocate)
    // The label and icon both follow `fullScreen`. When `fullScreen` is true, the button shows the
    // exit icon.
    MapAction(if (fullScreen) "縮小" else "全螢幕", if (fullScreen) Icons.Outlined.FullscreenExit else Icons.Outlined.Fullscreen, onFullscreen)
}
