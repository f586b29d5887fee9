/*
 * Checks plan upgrades and membership expiry: a Gold purchase that Billing does not pay, the
 * expiry states AccountExpirationLogic derives from a user's role, end date and auto-renew flag,
 * and the reminder jobs it schedules. Plans are changed by editing the server's user record and
 * then dispatching UserUpdateOutsideAppAction so the app reloads the user. One test records
 * scheduled states through a hand-written JobScheduler, and another reads WorkManager's real queue
 * after moving the process between background and foreground.
 */
package casa.keys.vault.jobs

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import casa.keys.vault.JobScheduler
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.activity.AccountExpirationPromptActivity
import casa.keys.vault.activity.PurchaseSuccessActivity
import casa.keys.vault.activity.SelectPlanActivity
import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.logic.AccountExpirationLogic.AccountExpirationState
import casa.keys.vault.logic.AccountExpirationLogic.AccountExpirationState.ExpiresIn30Days
import casa.keys.vault.logic.AccountExpirationLogic.AccountExpirationState.ExpiresIn48Hours
import casa.keys.vault.logic.AccountExpirationLogic.AccountExpirationState.GracePeriod
import casa.keys.vault.logic.AccountExpirationLogic.AccountExpirationState.OK
import casa.keys.vault.logic.AccountExpirationLogic.AccountExpirationState.PostGracePeriod
import casa.keys.vault.model.User
import casa.keys.vault.redux.impl.action.UserUpdateOutsideAppAction
import java.time.Duration
import java.time.Instant
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J: upgrading the plan (Play Billing is not paid here) and membership expiry. */
class PlanTest : JobTest() {
    @Test
    fun goldPurchaseThatIsNotPaidLeavesTheUserOnSilver() {
        val email = loggedIn()
        val plans = launch<SelectPlanActivity>()
        plans.findViewById<View>(R.id.btn_select_gold).performClick()
        // Gives the purchase flow three seconds to finish or fail before checking that no success
        // screen was started.
        settleFor(3_000)
        assertNotEquals(PurchaseSuccessActivity::class.java.name, shadowOf(plans).nextStartedActivity?.component?.className)
        // Reloads the user from the server, so the tier check below reflects the server and not a
        // cached value.
        succeeded(UserUpdateOutsideAppAction(state.user!!))
        assertEquals(User.Tier.Silver, state.user!!.tier)
        assertEquals("silver", server.users.values.single { it.email == email }.role)
    }

    /** A logged-in user whose Gold plan (given on the server: Billing answers unpaid here) ends in [days] days. */
    private fun goldPlanEndingIn(days: Long): String {
        val email = loggedIn()
        // The server record can only be edited once the app has loaded the user, so the refresh
        // below has a user to send.
        settle { state.user != null }
        server.users.values.single { it.email == email }.apply {
            role = "gold"
            tierExpirationDate = Instant.now().plus(Duration.ofDays(days)).toString()
        }
        // Without this refresh the app keeps the Silver user it loaded at login.
        succeeded(UserUpdateOutsideAppAction(state.user!!))
        return email
    }

    @Test
    fun goldMembershipEndingSoonIsShownAndItsRemindersScheduled() {
        goldPlanEndingIn(10)
        val scheduled = mutableListOf<AccountExpirationState>()
        val scheduler = object : JobScheduler {
            // Each scheduled state is recorded in order, and the scheduled time is ignored.
            override fun scheduleExpirationJob(expirationState: AccountExpirationState, atTime: DateTime) { scheduled += expirationState }
            override fun scheduleKeyshieldSetupReminderJob() {}
            override fun removeWorkByTag(tag: String) {}
        }
        val logic = AccountExpirationLogic(supplied<Repository>(), scheduler, state)
        assertEquals(ExpiresIn30Days, logic.state())
        assertTrue(logic.checkForNotificationNeeded())
        // A plan ending in 10 days gets a job for each later state at once, four in all.
        assertEquals(listOf(ExpiresIn30Days, ExpiresIn48Hours, GracePeriod, PostGracePeriod), scheduled)
        // A second check finds the same end date already handled and schedules nothing more.
        assertFalse(logic.checkForNotificationNeeded())  // the same date is not scheduled twice

        val prompt = launch<AccountExpirationPromptActivity>()
        assertEquals(prompt.getString(R.string.expiration_30_days_gold_title),
            prompt.findViewById<TextView>(casa.keymaster.R.id.tv_title).text.toString())
    }

    @Test
    fun goldPlanEndingSoonQueuesItsRemindersWhenTheAppReturnsToTheForegroundAndARenewalMovesThem() {
        // WorkManager keeps its instance in statics: this test's Application starts its own, as in a new process.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        val email = goldPlanEndingIn(3)
        // The app goes to the background and comes back, as the process lifecycle reports it.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        fun queued() = WorkManager.getInstance(context).getWorkInfosByTag(AccountExpirationLogic.ACCOUNT_EXPIRATION_JOB_TAG).get()
            .filter { it.state == WorkInfo.State.ENQUEUED }
        // The return to the foreground queues the same four reminders the scheduler test records.
        settle { queued().size == 4 }
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // Renewed outside the app for a year: one return to the foreground leaves only reminders for the new end date.
        server.users.values.single { it.email == email }.tierExpirationDate = Instant.now().plus(Duration.ofDays(365)).toString()
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // After the renewal, a delay above 300 days shows that all four reminders now follow the
        // new end date and that none of the old ones remain queued.
        settle { queued().let { it.size == 4 && it.all { info -> info.initialDelayMillis > Duration.ofDays(300).toMillis() } } }
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    @Test
    fun expiryStateFollowsTheDateAndRenewal() {
        fun expiry(role: String, days: Int, autoRenew: Boolean = false) = AccountExpirationLogic.state(User("u", null, "u@example.com", role,
            false, "local", "", "", autoRenew = autoRenew, tierExpirationDate = DateTime.now().plusHours(days * 24 + 1)))
        // A Silver user is OK even long past the date, so only paid plans expire.
        assertEquals(OK, expiry("silver", -100))
        assertEquals(OK, expiry("gold", 40))
        assertEquals(ExpiresIn30Days, expiry("gold", 10))
        assertEquals(ExpiresIn48Hours, expiry("gold", 1))
        assertEquals(GracePeriod, expiry("gold", -5))
        assertEquals(PostGracePeriod, expiry("gold", -40))
        // Auto-renew keeps a Gold plan OK before its date, but not once the date has passed, as
        // the next line shows.
        assertEquals(OK, expiry("gold", 10, autoRenew = true))
        assertEquals(GracePeriod, expiry("gold", -5, autoRenew = true))
        // Auto-renew is not enough for a Platinum plan, which still shows the 30-day warning.
        assertEquals(ExpiresIn30Days, expiry("platinum", 10, autoRenew = true))
    }
}
