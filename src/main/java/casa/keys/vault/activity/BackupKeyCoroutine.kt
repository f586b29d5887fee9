/*
 * Backs up the key for the activity's device group on the calling coroutine. It then moves to the
 * main dispatcher to dismiss the progress dialog, show a snackbar on success or log and route the
 * error otherwise, and refresh the UI. If backupKey throws, the exception is logged and passed to
 * commonErrorHandler on the main dispatcher.
 */
package casa.keys.vault.activity

import casa.keys.vault.R
import casa.keys.vault.data.BackupSyncer
import casa.keys.vault.safeMessage
import casa.keys.vault.util.commonErrorHandler

import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun DeviceStatusActivity.runBackupKey(backupSyncer: BackupSyncer) {
    try {
        // backupKey returns a success flag and an optional exception, destructured here.
        val (result, exception) = backupSyncer.backupKey(this.deviceGroupId)
        coroutineScope.launch(Dispatchers.Main) {
            dialog?.dismiss()
            if (result) {
                // show snackbar
                Snackbar.make(
                        findViewById(android.R.id.content),
                        R.string.seed_phrase_backed_up, Snackbar.LENGTH_LONG
                ).show()
            } else {
                // With a null exception, the message reads "error backing up: null".
                val e = "error backing up: ${exception?.safeMessage}"
                if (exception != null) {
                    DeviceStatusActivity.logger.error(e, exception)
                } else {
                    DeviceStatusActivity.logger.error(e)
                }
                commonErrorHandler(exception)
            }
            // This runs after both branches, so the UI is refreshed whatever the outcome.
            updateUI()
        }
    } catch (e: Exception) {
        DeviceStatusActivity.logger.error(e.safeMessage, e)
        dialog?.dismiss()
        coroutineScope.launch(Dispatchers.Main) {
            commonErrorHandler(e)
        }
    }
}
