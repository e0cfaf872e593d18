/*
 * Reads the code state's current text and returns the manager's activation status.
 */
package tw.galrolin.navigator

import androidx.compose.runtime.MutableState

internal fun activateLicense(
    licenseManager: LicenseManager,
    code: MutableState<String>,
): LicenseManager.Status =
    licenseManager.activate(code.value)
