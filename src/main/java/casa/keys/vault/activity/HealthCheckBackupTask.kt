/*
 * Checks whether the backup already holds the key of the activity's device group, then steers the
 * activity. The check suspends on the caller's context, and UI follow-ups are posted to the main
 * thread through the activity's coroutine scope. Any exception is logged and passed to the common
 * error handler.
 */
package casa.keys.vault.activity

import com.google.android.material.snackbar.Snackbar
import casa.keys.vault.R
import casa.keys.vault.data.BackupSyncer
import casa.keys.vault.safeMessage
import casa.keys.vault.util.commonErrorHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun checkBackupForHealthCheck(activity: DeviceStatusActivity, backupSyncer: BackupSyncer) {
    try {
        if (backupSyncer.backupContainsKey(activity.deviceGroupId)) {
            activity.coroutineScope.launch(Dispatchers.Main) {
                Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    R.string.backup_found,
                    Snackbar.LENGTH_SHORT
                ).show()
                activity.dialog?.dismiss()
                activity.updateUI()
                // A backup that holds the key counts as a passed health check.
                activity.onSuccessfulHealthCheck()
            }
        } else {
            activity.coroutineScope.launch(Dispatchers.Main){
                activity.dialog?.dismiss()
                // Otherwise the backup flow starts with this same syncer.
                activity.onBackupKey(backupSyncer)
            }
        }
    } catch (e: Exception){
        DeviceStatusActivity.logger.error(e.safeMessage, e)
        activity.dialog?.dismiss()
        activity.coroutineScope.launch(Dispatchers.Main) {
            activity.commonErrorHandler(e)
        }
    }
}
