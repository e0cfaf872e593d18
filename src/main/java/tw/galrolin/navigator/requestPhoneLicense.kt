/*
 * Sends the phone number held in state to the manager on the IO dispatcher and stores the returned
 * status; busy is cleared whether the request succeeds or throws.
 */
package tw.galrolin.navigator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun requestPhoneLicense(
    manager: LicenseManager,
    phone: MutableState<String>,
    status: MutableState<LicenseManager.Status>,
    busy: MutableState<Boolean>,
) {
    try {
        status.value = withContext(Dispatchers.IO) {
            manager.requestPhone(phone.value)
        }
    } finally {
        busy.value = false
    }
}
