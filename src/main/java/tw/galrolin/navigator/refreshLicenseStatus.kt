/*
 * Two overloads share a name. The suspending one runs manager.refresh() on the IO dispatcher and
 * writes the status. The plain one checks a pending phone request first.
 */
package tw.galrolin.navigator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshLicenseStatus(
    manager: LicenseManager,
    status: MutableState<LicenseManager.Status>,
    busy: MutableState<Boolean>,
) {
    status.value = withContext(Dispatchers.IO) { manager.refresh() }
    busy.value = false
}

internal fun refreshLicenseStatus(
    licenseManager: LicenseManager,
): LicenseManager.Status =
    if (licenseManager.hasPhoneRequest()) {
        licenseManager.checkPhoneRequest()
    } else {
        licenseManager.refresh()
    }
