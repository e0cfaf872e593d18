/*
 * Runs activation on the IO dispatcher, then stores the resulting status back on the caller's
 * context.
 */
package tw.galrolin.navigator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun activateLicenseInBackground(
    licenseManager: LicenseManager,
    code: MutableState<String>,
    licenseStatus: MutableState<LicenseManager.Status>,
    busy: MutableState<Boolean>,
) {
    val result = withContext(Dispatchers.IO) {
        activateLicense(licenseManager, code)
    }
    licenseStatus.value = result
    // Only a permitted result clears the entered code.
    if (licenseStatus.value.permitted) {
        code.value = ""
    }
    busy.value = false
}
