/*
 * Stores refreshState's result as the status; finally clears busy even when that throws, so a
 * later resume can retry.
 */
package tw.galrolin.navigator

import androidx.compose.runtime.MutableState

internal suspend fun observeLicenseStatus(
    manager: LicenseManager,
    status: MutableState<LicenseManager.Status>,
    busy: MutableState<Boolean>,
) {
    try {
        status.value = refreshState(manager)
    } finally {
        busy.value = false
    }
}
