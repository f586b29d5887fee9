/*
 * Runs a key backup screen. onCreate injects dependencies, shows the layout, makes the primary
 * button close the screen and asks the authenticator to prompt. Screen lock results are passed
 * back to the authenticator. When a syncer arrives through onSyncerCreate, a background coroutine
 * finds the device group labelled "Phone", backs the key up to it, and then fades in the success
 * view. A missing group, any exception or an authentication failure opens the failure screen, and
 * returning from that screen finishes this activity.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.data.BackupAuthenticator
import casa.keys.vault.data.BackupSyncer
import casa.keys.vault.safeMessage
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import com.jaeger.library.StatusBarUtil
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import casa.keys.vault.REQUEST_BACKUP_FAILED
import casa.keys.vault.REQUEST_BACKUP_PROMPT

class SilverWelcomeKeyBackupActivity : BaseActivity(), BackupAuthenticator.Display {
    companion object : LoggerCompanion(SilverWelcomeKeyBackupActivity::class)

    @Inject
    lateinit var backupAuthenticator: BackupAuthenticator

    /**
     * Lazy so the view lookup runs only after setContentView; it is read only in onBackupSuccess.
     */
    val successContainer by lazy { find<ViewGroup>(R.id.vg_success_container) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before backupAuthenticator is touched, or the lateinit field throws.
        inject()

        setContentView(R.layout.activity_silver_welcome_key_backup)
        onClick(casa.keymaster.R.id.btn_primary) {
            finish()
        }
        // Called last, so the views and click handler already exist when results come back.
        backupAuthenticator.prompt()
    }

    private fun onBackupSuccess() {
        // Animates the container's opacity to fully visible over one second.
        successContainer.animate().alpha(1f).setDuration(1000L).start()
        StatusBarUtil.setColorNoTranslucent(this, ContextCompat.getColor(this, R.color.gradient_teal))
    }

    override fun authFailure(e: Exception) {
        // The exception is not shown or logged here; the failure screen's return goes through
        // REQUEST_BACKUP_FAILED and closes this activity.
        horizStartActivityForResult(intentFor<BackupFailedActivity>(), REQUEST_BACKUP_FAILED)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger.debug("onActivityResult: $requestCode, $resultCode")
        when (requestCode) {
            // return from the screen lock prompt
            REQUEST_BACKUP_PROMPT -> {
                // A false result is only logged, so the screen stays as it is with no retry.
                if (backupAuthenticator.handlePromptReturn(requestCode, resultCode, data)) {
                    logger.info("backup authenticated")
                } else {
                    logger.error("no handling prompt return")
                }
            }
            // return from the backup failure screen
            REQUEST_BACKUP_FAILED -> {
                finish()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onSyncerCreate(backupSyncer: BackupSyncer) {
        // Runs on the IO dispatcher for the backup call; every UI step is sent back to the main
        // thread.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // look up the group created for this phone
                val group =
                    appState?.deviceGroups?.firstOrNull { it.label == "Phone" }
                // Also taken when appState or its deviceGroups is null, because the safe calls
                // give null.
                if (group == null) {
                    main {
                        logger.error("could not get phone device group")
                        horizStartActivityForResult(
                            intentFor<BackupFailedActivity>(),
                            REQUEST_BACKUP_FAILED
                        )
                    }
                    return@launch
                }
                // If this throws, the catch below opens the failure screen, and no success
                // animation runs.
                backupSyncer.backupKey(group.id)
                coroutineScope.launch(Dispatchers.Main) {
                    onBackupSuccess()
                }
            } catch (e: Exception) {
                coroutineScope.launch(Dispatchers.Main) {
                    logger.error(e.safeMessage, e)
                    horizStartActivityForResult(
                        intentFor<BackupFailedActivity>(),
                        REQUEST_BACKUP_FAILED
                    )
                }
            }
        }
    }
}
