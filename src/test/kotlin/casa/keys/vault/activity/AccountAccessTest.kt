/*
 * Drives account-access flows through real activities against the test server. Each test makes its
 * own user, types into and clicks the screens' views, then settles until an expected activity
 * starts or the server's records change. Tests that raise a server-wide flag restore it in
 * finally, because every test in the process shares the server. backToForeground imitates the app
 * leaving and returning to the foreground, where the tests expect the server's gates to be checked
 * again.
 */
package casa.keys.vault.activity

import android.app.KeyguardManager
import android.view.View
import android.widget.EditText
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import casa.keys.vault.AppTest
import casa.keys.vault.Application
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.redux.impl.action.LoginAction
import casa.keys.vault.redux.impl.action.RegisterAccountAction
import casa.keys.vault.util.openHelpScreen
import casa.keys.vault.util.appState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer

/** A: forgot password, the lock screen, emergency lockdown, log out and delete account, the server's status gates. */
class AccountAccessTest : AppTest() {
    /**
     * The Application's shadow collects activities started from the application context, and
     * startsScreen drains them.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Waits until the app has started [screen] (after any others). */
    private fun startsScreen(screen: Class<*>) =
        settle { generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == screen.name } }

    /** What the process lifecycle tells the app when it goes to the background and comes back. */
    private fun backToForeground() = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).run {
        // The stop comes first so that the following start is a return from the background rather
        // than a repeated start.
        handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    @Test
    fun raisedMinimumAppVersionOpensTheUpgradeScreenAtLogInAndInTheForeground() {
        val email = loggedIn()
        // This is one patch above the "4.0.1" that loggedIn logs in with, so the version gate now
        // applies to this user.
        server.minAppVersion = "4.0.2"
        try {
            val login = launch<LoginActivity>()
            login.findViewById<EditText>(R.id.input_email).setText(email)
            login.findViewById<EditText>(R.id.input_password).setText(PASSWORD)
            login.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
            startsScreen(UpgradeRequiredActivity::class.java)

            backToForeground()
            // The same gate must show again on return to the foreground, not only at login.
            startsScreen(UpgradeRequiredActivity::class.java)
        } finally {
            // Resetting the version lets later tests, which share this server, log in normally.
            server.minAppVersion = StandInServer.MIN_APP_VERSION
        }
    }

    @Test
    fun maintenanceOpensItsScreenWhoseStatusCheckReturnsHomeOnceOver() {
        loggedIn()
        server.maintenance = true
        try {
            backToForeground()
            startsScreen(MaintenanceActivity::class.java)
            // "Check status" while it lasts opens the maintenance screen anew.
            launch<MaintenanceActivity>().findViewById<View>(R.id.btn_secondary).performClick()
            startsScreen(MaintenanceActivity::class.java)

            // Once maintenance is over, the status check on a new maintenance screen must lead to
            // MainActivity.
            server.maintenance = false
            val maintenance = launch<MaintenanceActivity>()
            maintenance.findViewById<View>(R.id.btn_secondary).performClick()
            settle { shadowOf(maintenance).peekNextStartedActivity() != null }
            follow<MainActivity>(maintenance)
        } finally {
            server.maintenance = false
        }
    }

    @Test
    fun forgottenPasswordIsResetByMail() {
        val email = loggedIn()
        val forgot = launch<ForgotPasswordActivity>()
        forgot.findViewById<EditText>(R.id.input_email).setText(email)
        forgot.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        // Waits until the screen starts its next activity, which confirms the mail was sent.
        settle { shadowOf(forgot).peekNextStartedActivity() != null }
        follow<PasswordResetSentActivity>(forgot)
        // The last mail the server sent to this address must be the reset mail.
        assertEquals("Reset your password", server.outbox.last { it.to == email }.subject)
    }

    @Test
    fun lockScreenIsAskedForAfterTheAppComesBackToTheForeground() {
        succeeded(LoginAction(loggedIn(), PASSWORD, true, null, null))
        // Marking the device as secure makes the lock screen apply.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // what the manifest's start-up provider does on a device
        Robolectric.setupContentProvider(InitializationProvider::class.java, "casa.keymaster.androidx-startup")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        var main: MainActivity? = null
        scenario.onActivity { main = it }
        settleFor(2_000)
        // as after an unlock
        app.dependencySupplier.supply(null, Repository::class.java).save("should_show_lock_screen", false)
        // Drains the activities started so far, so the check below sees only what resuming starts.
        while (shadowOf(main).nextStartedActivity != null) Unit

        // Moving to CREATED stops the activity and RESUMED brings it back, as when the user leaves
        // the app and returns.
        scenario.moveToState(Lifecycle.State.CREATED)
        settleFor(1_000)
        scenario.moveToState(Lifecycle.State.RESUMED)
        settle { shadowOf(main).peekNextStartedActivity() != null }
        follow<LockScreenActivity>(main!!)
    }

    @Test
    fun paidUserLocksTheAccountDownFromHelp() {
        val email = "user${System.nanoTime()}@example.com"
        succeeded(RegisterAccountAction("Ada", email, PASSWORD, "token"))
        // The server's user record gets the platinum role before login, so the app logs in as a
        // paid member.
        val user = server.users.values.single { it.email == email }.apply { role = "platinum" }
        succeeded(LoginAction(email, PASSWORD, false, null, null))
        val main = launch<MainActivity>()
        settleFor(2_000)
        main.openHelpScreen()
        // Clicks the help sheet's lockdown button, then the positive button of the confirming
        // dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_lockdown).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive_btn).performClick()
        startsScreen(LockdownStatusActivity::class.java)
        // Both sides must finish: the server disables the user and the app drops its API token.
        settle { user.disabled && dispatcher.appState?.apiToken == null }
    }

    @Test
    fun userLogsOutFromSettings() {
        val email = loggedIn()
        val main = launch<MainActivity>()
        settleFor(2_000)
        main.showSettingsDrawer()
        main.currentBottomSheet!!.findViewById<View>(R.id.btn_logout)!!.performClick()
        // Logout must clear the app's token and end every session the server holds for this user.
        settle { dispatcher.appState?.apiToken == null && server.sessions.values.none { it.user.email == email } }
        startsScreen(SplashActivity::class.java)
    }

    @Test
    fun deletedAccountIsForgottenByTheServer() {
        val email = loggedIn()
        val confirm = launch<DeleteAccConfirmationActivity>()
        // Clicks confirm, then accepts the dialog, after which the screen must start
        // SplashActivity.
        confirm.findViewById<View>(R.id.btn_confirm).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive_btn).performClick()
        settle { shadowOf(confirm).peekNextStartedActivity() != null }
        follow<SplashActivity>(confirm)
        // The server must no longer have any user with this email.
        assertFalse(server.users.values.any { it.email == email })
    }
}
