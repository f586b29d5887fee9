/*
 * Works out the current user's account expiration state and keeps scheduled expiration-warning
 * jobs in step with the user's tier expiration date. The repository stores, per user id, the
 * expiration millis the jobs were last scheduled for. When that stored value is missing or
 * differs, every job under the shared tag is removed and a new set is scheduled. The user comes
 * from reduxState, which defaults to appState. State lookup is delegated to
 * AccountExpirationComposite.
 */
package casa.keys.vault.logic

import casa.keys.vault.JobScheduler
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.model.User
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite.AccountExpirationComposite
import casa.keys.vault.util.appState

import java.math.BigDecimal
import java.util.concurrent.ExecutionException

import org.joda.time.DateTime

open class AccountExpirationLogic(
    val repository: Repository,
    val jobScheduler: JobScheduler?,
    open val reduxState: CasaReduxState? = appState
) {
    /**
     * OK is also the fallback when there is no user or no state can be worked out.
     */
    enum class AccountExpirationState {
        OK, ExpiresIn30Days, ExpiresIn48Hours, GracePeriod, PostGracePeriod
    }

    fun state(): AccountExpirationState {
        return Companion.state(reduxState?.user)
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun checkForNotificationNeeded(): Boolean {
        val user = reduxState?.user
        if (user == null) {
            return false
        } else {
            val jobScheduler = this.jobScheduler
            if (jobScheduler == null) {
                logger.error("checked for notification but JobScheduler was null")
                return false
            }

            // check if we have previously scheduled a notification for this user's tier expiration date
            // when this method is run, if the user's expiration date has changed, that means that
            // we need to rescheduled the warning notifications
            val key = lastKnownUserExpirationKey(user)
            val lastKnownTimeMillis = repository.getNum(key)?.toLong()
            // Only the millis of this DateTime are compared below, so the time zone it carries
            // does not matter.
            val lastKnownTime = if (lastKnownTimeMillis == null) null else DateTime.now().withMillis(lastKnownTimeMillis)
            // For example, if the stored value is 1000 and the expiration is 1000, nothing
            // happens; if the expiration moves to 2000, the jobs are rebuilt.
            if (user.tierExpirationDate != null
                && (lastKnownTime == null || lastKnownTime.millis != user.tierExpirationDate!!.millis)
            ) {
                logger.debug("scheduling notifications")

                // user account status has changed, or last expiration information was not available,
                // so cancel all previously scheduled notifications, and rebuild
                jobScheduler.removeWorkByTag(ACCOUNT_EXPIRATION_JOB_TAG)

                // The 30-day warning goes to users who do not auto-renew and to keyshield-tier
                // users even when they auto-renew. A null autoRenew counts as not false here.
                if (user.autoRenew == false || user.isKeyshieldTier()) {
                    // With the flag false, every time is an offset from the expiration date; with
                    // it true, every job is due immediately.
                    var time = if (IS_NOTIFICATION_TEST_BUILD) DateTime.now() else user.tierExpirationDate!!.minusDays(30)

                    jobScheduler.scheduleExpirationJob(AccountExpirationState.ExpiresIn30Days, time)
                }

                // For an expiration at day D, jobs run at D minus 48 hours, at D when the grace
                // period starts, and at D plus 30 days.
                if (user.autoRenew == false) {
                    var time = if (IS_NOTIFICATION_TEST_BUILD) DateTime.now() else user.tierExpirationDate!!.minusHours(48)
                    jobScheduler.scheduleExpirationJob(AccountExpirationState.ExpiresIn48Hours, time)

                    time = if (IS_NOTIFICATION_TEST_BUILD) DateTime.now() else user.tierExpirationDate!!
                    jobScheduler.scheduleExpirationJob(AccountExpirationState.GracePeriod, time)

                    time = if (IS_NOTIFICATION_TEST_BUILD) DateTime.now() else user.tierExpirationDate!!.plusDays(30)
                    jobScheduler.scheduleExpirationJob(AccountExpirationState.PostGracePeriod, time)
                }

                // remember the expiration date the notifications were scheduled for
                repository.save(key, BigDecimal.valueOf(user.tierExpirationDate!!.millis))

                return true
            }
        }

        return false
    }

    companion object : LoggerCompanion(AccountExpirationLogic::class) {
        /**
         * Uses the default reduxState, appState.
         */
        fun create(repository: Repository, jobScheduler: JobScheduler?) = AccountExpirationLogic(repository, jobScheduler)

        const val IS_NOTIFICATION_TEST_BUILD = false
        const val ACCOUNT_EXPIRATION_JOB_TAG = "account_expiration_job"

        /**
         * For example, user id 42 gives "user_expiration_42".
         */
        fun lastKnownUserExpirationKey(user: User) =
            "user_expiration_${user.id}"

        /**
         * For example, "shown_expiration_GracePeriod_userid_42".
         */
        fun shownUserStateWarningKey(user: User, accountExpirationState: AccountExpirationState) =
            "shown_expiration_${accountExpirationState}_userid_${user.id}"

        fun state(user: User?): AccountExpirationState {
            if (user == null) {
                return AccountExpirationState.OK
            } else {
                // A null result from the composite is treated as OK.
                return AccountExpirationComposite.expirationState(user) ?: AccountExpirationState.OK
            }
        }
    }
}
