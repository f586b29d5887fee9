/*
 * Posts an account expiration notification when WorkManager runs this worker.
 * WorkManagerJobScheduler stores the expiration state's name in the input data. doWork injects
 * dependencies first, then reads that name, turns it back into the enum and hands it to
 * Notifications.
 */
package casa.keys.vault.device

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Notifications
import casa.keys.vault.safeMessage
import casa.keys.vault.logic.AccountExpirationLogic
import com.github.browep.dsdi.DependencySupplier
import javax.inject.Inject

class AccountExpirationNotificationWorker(
        context: Context,
        val workerParams: WorkerParameters
) : Worker(context, workerParams) {

    @Inject
    lateinit var notifications: Notifications

    override fun doWork(): Result {
        (applicationContext as DependencySupplier.CanInject).inject(this)
        try {
            logger.debug("woke up.")

            // The scheduler wrote the enum's name, so valueOf restores the same constant.
            val expirationState = workerParams.inputData.keyValueMap[WorkManagerJobScheduler.EXPIRATION_STATE] as String
            logger.debug("showing expiration alert for $expirationState")
            notifications.showExpirationNotification(AccountExpirationLogic.AccountExpirationState.valueOf(expirationState))
            return Result.success()
        } catch (e: Exception) {
            logger.error(e.safeMessage, e)
            return Result.failure()
        }
    }

    companion object : LoggerCompanion(
            AccountExpirationNotificationWorker::class)
}
