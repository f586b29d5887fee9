/*
 * Restores the key of the activity's device group from backup and updates the activity with the
 * result. A successful restore closes the progress dialog, shows a long snackbar and refreshes the
 * UI. A failed restore opens KeyNotRestoredActivity for a result under
 * REQUEST_BACKUP_SIGN_OUT_AND_PROMPT. Exceptions are logged, the dialog is closed and the common
 * error handler runs on the main thread.
 */
package casa.keys.vault.activity

import com.google.android.material.snackbar.Snackbar
import casa.keys.vault.R
import casa.keys.vault.data.BackupSyncer
import casa.keys.vault.safeMessage
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.commonErrorHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.internals.AnkoInternals
import casa.keys.vault.REQUEST_BACKUP_SIGN_OUT_AND_PROMPT

internal suspend fun restoreBackupKey(activity: DeviceStatusActivity, backupSyncer: BackupSyncer) {
    try {
        if (backupSyncer.restoreKey(activity.deviceGroupId)) {
            activity.coroutineScope.launch(Dispatchers.Main) {
                activity.dialog?.dismiss()

                Snackbar.make(activity.findViewById(android.R.id.content),
                    R.string.seed_phrase_restored, Snackbar.LENGTH_LONG
                ).show()
                activity.updateUI()
            }
        } else {
            // This launch names no dispatcher, so it runs on the scope's own default.
            activity.coroutineScope.launch {
                activity.dialog?.dismiss()
                activity.horizStartActivityForResult(
                    AnkoInternals.createIntent(activity, KeyNotRestoredActivity::class.java, arrayOf()),
                    REQUEST_BACKUP_SIGN_OUT_AND_PROMPT
                )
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
