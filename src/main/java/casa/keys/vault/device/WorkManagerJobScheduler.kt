/*
 * Schedules one-time WorkManager jobs that later run the expiration and Keyshield reminder
 * workers. The expiration job carries the state name under EXPIRATION_STATE and waits until the
 * requested time. The Keyshield job first cancels earlier work under its tag. It then enqueues
 * requests at 14 and 21 days, or minutes for test accounts, and saves each reminder date to the
 * repository.
 */
package casa.keys.vault.device

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import casa.keys.vault.JobScheduler
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.redux.impl.repository
import casa.keys.vault.toolbox.toPrettyDate
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.Period
import java.util.concurrent.TimeUnit

class WorkManagerJobScheduler(context: Context) : JobScheduler {
    private val workManager = WorkManager.getInstance(context)

    /**
     * Blocks the calling thread until WorkManager reports the cancellation result.
     */
    override fun removeWorkByTag(tag: String) {
        val result = workManager
                .cancelAllWorkByTag(tag)
                .result
                .get() as Operation.State.SUCCESS
        logger.info("removed work for TAG($tag), $result")
    }

    override fun scheduleExpirationJob(
            expirationState: AccountExpirationLogic.AccountExpirationState,
            atTime: DateTime
    ) {
        val request = OneTimeWorkRequest.Builder(AccountExpirationNotificationWorker::class.java)

        val data = Data.Builder()
                .putString(EXPIRATION_STATE, expirationState.name)
                .build()
        request.setInputData(data)

        // The delay is measured from the current clock. For example, an atTime one hour ahead
        // gives 3,600,000 ms.
        val durationUntilJob = atTime.millis - DateTimeUtils.currentTimeMillis()
        logger.info(
                "scheduling expiration job State($expirationState) in ${Period(durationUntilJob)}")
        request.setInitialDelay(durationUntilJob, TimeUnit.MILLISECONDS)

        // This literal tag is not one of the companion constants, so cancelling expiration jobs
        // with removeWorkByTag needs this exact string.
        request.addTag("account_expiration_job")

        workManager.enqueue(request.build())
    }

    override fun scheduleKeyshieldSetupReminderJob() {
        // Cancelling first stops repeated calls from stacking duplicate reminders.
        removeWorkByTag(KEYSHIELD_SETUP_REMINDER_JOB_TAG)

        val request = OneTimeWorkRequest.Builder(KeyshieldSetupNotificationWorker::class.java)
        request.addTag(KEYSHIELD_SETUP_REMINDER_JOB_TAG)

        val startTime = DateTime()
        // Each offset gives one scheduled request and one saved date.
        val keys = listOf<Long>(14L, 21L)

        for (key in keys) {
            val appState = casa.keys.vault.util.appState
            // test accounts get the reminder date counted in minutes instead of days
            val isTest = appState?.user?.email?.contains("test@qa.example") ?: false
            val schedule = if (isTest) {
                startTime.plusMinutes(key.toInt())
            } else {
                startTime.plusDays(key.toInt())
            }
            val dateForReminder = schedule.toPrettyDate()
            // Offset 14 writes set_up_reminder_date; any other offset, here 21, writes
            // fund_reminder_date.
            val dateColumn =
                    if (key == 14L) "set_up_reminder_date" else "fund_reminder_date"
            // repository comes from the redux impl import; when it is null, the safe call skips
            // the save.
            repository?.save(dateColumn, dateForReminder)
            logger.info("scheduling keyshield setup reminder job on $dateForReminder")
            // The delay uses the same unit as the saved date.
            request.setInitialDelay(key, if (isTest) TimeUnit.MINUTES else TimeUnit.DAYS)

            // Each pass builds a new request from the same builder, so both requests carry the
            // same tag and that pass's delay.
            workManager.enqueue(request.build())
        }
    }

    companion object : LoggerCompanion(
            WorkManagerJobScheduler::class) {
        const val KEYSHIELD_SETUP_REMINDER_JOB_TAG = "keyshield_setup_reminder"
        const val EXPIRATION_STATE = "expiration_state"

        fun create(context: Context) = WorkManagerJobScheduler(context)
    }
}
