/*
 * Fetches a refreshed license status on the IO dispatcher and stores it; finally clears busy even
 * when refreshing throws, leaving the previous status in place.
 */
package tw.galrolin.navigator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshLicenseStatusInBackground(
    licenseManager: LicenseManager,
    licenseStatus: MutableState<LicenseManager.Status>,
    busy: MutableState<Boolean>,
) {
    try {
        val refreshed = withContext(Dispatchers.IO) {
            refreshLicenseStatus(licenseManager)
        }
        licenseStatus.value = refreshed
    } finally {
        busy.value = false
    }
}
