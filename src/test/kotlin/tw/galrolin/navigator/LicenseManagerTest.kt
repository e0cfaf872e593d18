/*
 * Checks that LicenseManager.requestPhone rejects a malformed Taiwanese number with a fixed
 * message, and that a well-formed number in international form gets past that check.
 */
package tw.galrolin.navigator

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LicenseManagerTest {
    private val manager = LicenseManager(ApplicationProvider.getApplicationContext())

    @Test
    fun phoneNumberFormatIsChecked() {
        assertEquals(LicenseManager.Status(false, "請輸入正確的台灣手機門號"), manager.requestPhone("0812-345"))
        // A well-formed number in international form passes the check and reaches the device key.
        val status = manager.requestPhone("+886 912-345-678")
        // The second number is still not permitted, so only its message shows that it passed the
        // format check.
        assertFalse(status.permitted)
        assertNotEquals("請輸入正確的台灣手機門號", status.message)
    }
}
