package casa.keys.vault.controller

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.test.core.app.ActivityScenario
import casa.keys.vault.R
import casa.keys.vault.StandInHosts
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.SweepFundsActivity
import casa.keys.vault.util.openHelpScreen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings and help sheets of the main screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndHelpSheetsTest {
    @Before
    fun hosts() {
        StandInHosts.server
    }

    private fun onMainScreen(block: (MainActivity) -> Unit) {
        ActivityScenario.launch(MainActivity::class.java).use {
            shadowOf(Looper.getMainLooper()).idle()
            it.onActivity(block)
        }
    }

    @Test
    fun deletingTheAccountStartsBySweepingTheFunds() = onMainScreen { activity ->
        activity.showSettingsDrawer()
        // The device has no lock screen here, so the credential check lets the delete through.
        activity.currentBottomSheet!!.findViewById<View>(R.id.sr_delete_account)!!.performClick()
        assertEquals(SweepFundsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun helpSheetOpensTheFaq() = onMainScreen { activity ->
        activity.openHelpScreen()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.read_faq).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://help.support.example/hc/en-us", opened.dataString)
    }
}
