/*
 * Confirmation screen that offers three choices: open HowItWorksBackupActivity, start a backup
 * through BackupAuthenticator, or leave with RESULT_CANCELED. As the authenticator's Display, it
 * gets the prompt's return in onActivityResult and shows a syncing dialog when handlePromptReturn
 * accepts it. onSyncerCreate then runs the key sync off the main thread and finishes with
 * RESULT_OK, or shows an error dialog if the sync fails.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import casa.keys.vault.R
import casa.keys.vault.data.BackupAuthenticator
import casa.keys.vault.data.BackupSyncer
import casa.keys.vault.logic.BackupLogic
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.unknownErrorDialog

import javax.inject.Inject

import kotlinx.android.synthetic.main.controller_confirm_no_backup.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textResource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_BACKUP_PROMPT

class AreYouSureActivity : HorizontalTransitionActivity(), BackupAuthenticator.Display {

    @Inject lateinit
    var backupAuthenticator: BackupAuthenticator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject(this)
        setContentView(R.layout.controller_confirm_no_backup)
        setupActionBarArrowOnlyNoTitle()
        btn_go_back.textResource = R.string.ok_lets_backup
        onClick(R.id.btn_how_it_works) {
            startActivity<HowItWorksBackupActivity>()
        }
        onClick(casa.keymaster.R.id.btn_go_back) {
            backupAuthenticator.prompt()
        }
        onClick(R.id.btn_i_understand) {
            // RESULT_CANCELED differs from the RESULT_OK sent after a successful sync, so the
            // caller can tell the two exits apart.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Only logs here; the sync work starts when the authenticator calls onSyncerCreate.
     */
    override fun successfulAuth() {
        logger.debug("auth successful")
    }

    override fun authFailure(e: Exception) {
        unknownErrorDialog()
    }

    override fun onSyncerCreate(backupSyncer: BackupSyncer) {
        // syncKeys runs on the IO dispatcher, and the result is handled in a Main launch because
        // the dialog and finish must run on the main thread.
        coroutineScope.launch(Dispatchers.IO) {
            val result = backupSyncer.syncKeys()
            coroutineScope.launch(Dispatchers.Main) {
                // Every result other than Failure counts as success. The dialog is accessed with
                // ?. so either path still works if no progress dialog was shown.
                if (result is BackupLogic.SyncResult.Failure) {
                    dialog?.dismiss()
                    unknownErrorDialog()
                } else {
                    dialog?.dismiss()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only backup prompt returns are handled here, and all other request codes go to super. A
        // true return shows the syncing dialog that onSyncerCreate later dismisses.
        if (requestCode == REQUEST_BACKUP_PROMPT) {
            if (backupAuthenticator.handlePromptReturn(requestCode, resultCode, data)) {
                dialog = showProgress(this, getString(R.string.syncing))
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(AreYouSureActivity::class.java)
    }
}
