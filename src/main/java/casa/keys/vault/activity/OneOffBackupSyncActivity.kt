/*
 * Runs a one-off backup sync of keys, with this screen acting as the Display for the injected
 * BackupAuthenticator. Continue starts the prompt, and the prompt's result comes back through
 * onActivityResult, which shows a syncing dialog when handlePromptReturn accepts it.
 * onSyncerCreate syncs on the IO dispatcher, then on Main dismisses that dialog and either shows a
 * toast and finishes or opens BackupFailedActivity. Returning from that failure screen finishes
 * this one too.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import casa.keys.vault.R
import casa.keys.vault.data.BackupAuthenticator
import casa.keys.vault.data.BackupSyncer
import casa.keys.vault.logic.BackupLogic
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import javax.inject.Inject
import casa.keys.vault.REQUEST_BACKUP_PROMPT

class OneOffBackupSyncActivity : HorizontalTransitionActivity(), BackupAuthenticator.Display {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject()
        setContentView(R.layout.activity_one_off_backup_sync)
        setupActionBarArrowOnlyNoTitle()
        onClick(R.id.btn_how_it_works) {
            startActivity<HowItWorksBackupActivity>()
        }
        onClick(casa.keymaster.R.id.btn_continue) {
            backupAuthenticator.prompt()
        }
    }

    // authenticator
    @Inject
    lateinit var backupAuthenticator : BackupAuthenticator
    /**
     * Every auth error leads to the same failure screen, and BACKUP_FAILED makes its return finish
     * this activity.
     */
    override fun authFailure(e: Exception) {
        horizStartActivityForResult(
            intentFor<BackupFailedActivity>(),
            BACKUP_FAILED
        )
    }
    override fun successfulAuth() {
        super<BackupAuthenticator.Display>.successfulAuth()
    }

    // syncer
    override fun onSyncerCreate(backupSyncer: BackupSyncer) {
        coroutineScope.launch(Dispatchers.IO) {
            val result = backupSyncer.syncKeys()
            // The dialog, the toast and finish() touch UI, so the result is handed from the IO
            // coroutine to the main dispatcher.
            coroutineScope.launch(Dispatchers.Main) {
                // Only a Failure counts as failed; any other SyncResult takes the success path.
                if (result is BackupLogic.SyncResult.Failure) {
                    dialog?.dismiss()
                    horizStartActivityForResult(
                        intentFor<BackupFailedActivity>(),
                        BACKUP_FAILED
                    )
                } else {
                    dialog?.dismiss()
                    Toast.makeText(this@OneOffBackupSyncActivity, R.string.seed_phrase_backed_up, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        when(requestCode) {
            REQUEST_BACKUP_PROMPT -> {
                // The dialog is assigned only when this returns true, which is why the sync result
                // dismisses it with a null-safe call.
                if (backupAuthenticator.handlePromptReturn(requestCode, resultCode, data)) {
                    dialog = showProgress(
                        this,
                        getString(R.string.syncing)
                    )
                }
            }
            BACKUP_FAILED -> {
                finish()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        private const val BACKUP_FAILED = 1038
    }
}
