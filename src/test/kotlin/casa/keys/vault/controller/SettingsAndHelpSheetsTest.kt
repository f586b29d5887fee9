/*
 * Opens MainActivity for a logged-in user and lets it settle for 2000 before checking two sheet
 * actions. The delete-account row of the settings drawer must start SweepFundsActivity, and the
 * help sheet's FAQ row must start an ACTION_VIEW intent for the help site. onMainScreen does the
 * log-in, launch and wait, so each test body starts on the same ready screen.
 */
package casa.keys.vault.controller

import android.content.Intent
import android.view.View
import casa.keys.vault.AppTest
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.SweepFundsActivity
import casa.keys.vault.util.openHelpScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings and help sheets of the main screen. */
class SettingsAndHelpSheetsTest : AppTest() {
    private fun onMainScreen(block: (MainActivity) -> Unit) {
        loggedIn()
        val activity = launch<MainActivity>()
        settleFor(2_000)
        block(activity)
    }

    @Test
    fun deletingTheAccountStartsBySweepingTheFunds() = onMainScreen { activity ->
        activity.showSettingsDrawer()
        // The device has no lock screen here, so the credential check lets the delete through.
        activity.currentBottomSheet!!.findViewById<View>(R.id.sr_delete_account)!!.performClick()
        // nextStartedActivity takes the first started intent off the shadow's queue, so the delete
        // must start the sweep directly.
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
