/*
 * Removes the given listener from the location manager when the Compose effect that returned this
 * object is disposed.
 */
package tw.galrolin.navigator

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult

class LocationUpdatesDisposable(
    private val manager: LocationManager,
    private val listener: NavigatorLocationListener
) : DisposableEffectResult {
    override fun dispose() {
        // Exceptions from the removal are swallowed.
        try {
            manager.removeUpdates(listener)
        } catch (e: Exception) {
        }
    }
}
