/*
 * Checks that tapping the primary button of ChooseHWSigTypeActivity starts HWSignInfoActivity for
 * a result and passes the transaction id as tx_id. It then checks that only an OK result finishes
 * the chooser with OK, and a cancelled one leaves it open. The main looper is drained before the
 * screen is touched, and the results are fed back through the shadow activity.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import casa.keys.vault.R
import casa.keys.vault.StandInHosts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signing a transaction with a hardware key that team members can also sign with. */
@RunWith(RobolectricTestRunner::class)
class ChooseHWSigTypeActivityTest {
    @Before
    fun hosts() {
        // Reading StandInHosts.server before each test makes Kotlin initialise that object before
        // the activity launches; the value itself is not used.
        StandInHosts.server
    }

    @Test
    fun signingWithOwnKeyOpensTheHardwareSigningAndEndsWithItsResult() {
        val intent = ChooseHWSigTypeActivity.intent(ApplicationProvider.getApplicationContext(), "dg-1", "tx-1")
        ActivityScenario.launch<ChooseHWSigTypeActivity>(intent).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                activity.findViewById<View>(R.id.btn_primary).performClick()
                val started = shadowOf(activity).nextStartedActivityForResult
                assertEquals(HWSignInfoActivity::class.java.name, started.intent.component?.className)
                assertEquals("tx-1", started.intent.getStringExtra("tx_id"))

                // A cancelled signing leaves the choice open; a finished one closes it with OK.
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
                assertFalse(activity.isFinishing)
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
                assertTrue(activity.isFinishing)
                assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            }
        }
    }
}
