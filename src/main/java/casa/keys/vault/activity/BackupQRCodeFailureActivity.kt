/*
 * Shows an error screen after a backup QR code could not be processed, either during key import or
 * during backup verification. The companion's intent() turns the failure kind and the verify flag
 * into two string resources. It resolves them to text and passes them as the "title" and "message"
 * extras. onCreate reads those extras lazily and puts them in the two text views. The primary
 * button closes the screen, and the secondary button sends a help email.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.impl.action.KeyBackupAction
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.sendHelpEmail

import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor

class BackupQRCodeFailureActivity : ReduxBaseActivity() {
    /**
     * Read lazily on first use in onCreate. A missing "title" extra makes the String cast throw,
     * so callers should build the Intent through intent().
     */
    private val titleText: String by lazy {
        intent.extras?.get("title") as String
    }

    private val message: String by lazy {
        intent.extras?.get("message") as String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(casa.keys.vault.R.layout.activity_backup_import_failure)
        setStatusBarColor(casa.keys.vault.R.color.black)

        inject(this)

        find<TextView>(casa.keymaster.R.id.tv_msg).text = message
        find<TextView>(casa.keymaster.R.id.tv_title).text = titleText
        onClick(casa.keymaster.R.id.btn_primary) { finish() }
        onClick(casa.keys.vault.R.id.btn_secondary) {
            // The tier is null when there is no app state or no user, and it is passed on as null.
            sendHelpEmail(appState?.user?.tier, casa.keys.vault.R.string.key_import_help)
        }
    }

    override fun render() {}


    companion object : LoggerCompanion(BackupQRCodeFailureActivity::class) {
        fun intent(
            context: Context,
            failureStatus: KeyBackupAction.Result.Failure,
            isVerify: Boolean = false
        ): Intent {
            // This when is used as a value and has no else branch. A new Failure case therefore
            // won't compile until it is mapped here and in messageToDisplay.
            val titleToDisplay = when (failureStatus) {
                KeyBackupAction.Result.Failure.WrongDeviceGroup -> {
                    when (isVerify) {
                        // Outside verify mode, both failure kinds share this generic title, and
                        // only the message tells them apart. For example, WrongDeviceGroup with
                        // isVerify false pairs this title with could_not_find_keyset_for_qr_code.
                        false -> R.string.oops_we_weren_t_able_to_process_that_qr_code
                        true -> R.string.verify_backup_qr_code_wrong_device_title
                    }
                }
                KeyBackupAction.Result.Failure.NotCorrectFormat -> {
                    when (isVerify) {
                        false -> R.string.oops_we_weren_t_able_to_process_that_qr_code
                        true -> R.string.verify_backup_qr_code_bad_qr_title
                    }
                }
            }

            val messageToDisplay = when (failureStatus) {
                KeyBackupAction.Result.Failure.WrongDeviceGroup -> {
                    when (isVerify) {
                        false -> R.string.could_not_find_keyset_for_qr_code
                        true -> R.string.verify_backup_qr_code_wrong_device_msg
                    }
                }
                KeyBackupAction.Result.Failure.NotCorrectFormat -> {
                    when (isVerify) {
                        false -> R.string.qr_code_incorrect_format
                        true -> R.string.verify_backup_qr_code_bad_qr_msg
                    }
                }
            }

            // Strings are resolved here with the caller's context, so the activity receives
            // finished text rather than resource ids.
            return context.intentFor<BackupQRCodeFailureActivity>(
                "title" to context.getString(titleToDisplay),
                "message" to context.getString(messageToDisplay)
            )
        }
    }
}
