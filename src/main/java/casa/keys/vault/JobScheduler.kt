package casa.keys.vault

import casa.keys.vault.logic.AccountExpirationLogic
import org.joda.time.DateTime
import java.util.concurrent.ExecutionException

interface JobScheduler {
  /**
   * Schedule a job for some expiration state at the given time.
   */
  fun scheduleExpirationJob(expirationState: AccountExpirationLogic.AccountExpirationState, atTime: DateTime)
  @Throws(InterruptedException::class, ExecutionException::class)
  fun scheduleKeyshieldSetupReminderJob()
  @Throws(InterruptedException::class, ExecutionException::class) fun removeWorkByTag(tag: String)
}
