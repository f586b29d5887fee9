/*
 * Shows a Keyshield reminder notification when WorkManager runs this worker. After injection it
 * reads two boolean flags from Repository and shows at most one notification. The setup reminder
 * wins over the funding reminder. If neither flag is set, the work still succeeds without showing
 * anything.
 */
package casa.keys.vault.device

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Notifications
import casa.keys.vault.Repository
import casa.keys.vault.safeMessage
import com.github.browep.dsdi.DependencySupplier
import javax.inject.Inject

class KeyshieldSetupNotificationWorker(
        context: Context,
        workerParams: WorkerParameters
) : Worker(context, workerParams) {

    @Inject
    lateinit var notifications: Notifications

    @Inject
    lateinit var repository: Repository

    override fun doWork(): Result {
        (applicationContext as DependencySupplier.CanInject).inject(this)

        try {
            logger.debug("woke up.")
            logger.debug("showing Keyshield setup reminder notification")

            // A missing flag counts as false.
            val shouldShowSetupReminder = repository.getBoolean("set_up_reminder") ?: false
            val shouldShowFundingReminder = repository.getBoolean("funding_reminder") ?: false

            if (shouldShowSetupReminder) {
                notifications.showKeyshieldSetupNotification()
            } else if (shouldShowFundingReminder) {
                notifications.showKeyshieldFundingNotification()
            }

            return Result.success()
        } catch (e: Exception) {
            logger.error(e.safeMessage, e)
            return Result.failure()
        }
    }

    companion object : LoggerCompanion(
            KeyshieldSetupNotificationWorker::class)
}
