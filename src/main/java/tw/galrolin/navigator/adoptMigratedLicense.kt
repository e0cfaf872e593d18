/*
 * Adopts an existing license under the migration id held in state and publishes the resulting
 * status.
 */
package tw.galrolin.navigator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun adoptMigratedLicense(
    manager: LicenseManager,
    migrationId: MutableState<String>,
    status: MutableState<LicenseManager.Status>,
    busy: MutableState<Boolean>,
) {
    // The id is read inside the IO block, so the value current when that block runs is used.
    status.value = withContext(Dispatchers.IO) {
        manager.adoptExistingLicense(migrationId.value)
    }
    busy.value = false
}
