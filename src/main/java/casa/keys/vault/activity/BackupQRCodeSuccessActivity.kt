/*
 * Shows a confirmation screen after a backup QR code was handled. intent() picks the title
 * resource by isVerify, resolves it to text and passes it along with the flag as extras. onCreate
 * hides the success message in verify mode, shows the title, and lets the primary button close the
 * screen.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick

import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor

class BackupQRCodeSuccessActivity : ReduxBaseActivity() {
    private val titleText: String by lazy {
        intent.extras?.get("title") as String
    }

    /**
     * A missing "is_verify" extra makes the Boolean cast throw. intent() always sets it, with
     * false as the default.
     */
    private val isVerify: Boolean by lazy {
        intent.extras?.get("is_verify") as Boolean
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(casa.keys.vault.R.layout.activity_backup_import_success)
        setStatusBarColor(casa.keys.vault.R.color.black)
        inject(this)

        // In verify mode the message is GONE, so it takes no layout space. For import it stays
        // VISIBLE.
        val msg = if (isVerify) {
            View.GONE
        } else {
            View.VISIBLE
        }

        find<TextView>(casa.keys.vault.R.id.tv_success_msg).visibility = msg
        find<TextView>(casa.keys.vault.R.id.tv_success_title).text = titleText
        onClick(casa.keymaster.R.id.btn_primary) {
            finish()
        }
    }

    override fun render() {}

    companion object : LoggerCompanion(BackupQRCodeSuccessActivity::class) {
        fun intent(context: Context, isVerify: Boolean = false): Intent {
            val titleToDisplay = when (isVerify) {
                false -> R.string.key_import_successful_sentencecase
                true -> R.string.verify_backup_qr_code_success_title
            }

            return context.intentFor<BackupQRCodeSuccessActivity>(
                "title" to context.getString(titleToDisplay),
                "is_verify" to isVerify
            )
        }
    }

}
