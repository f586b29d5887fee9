/*
 * Confirmation screen for deleting the account. render wires the confirm button to a dialog whose
 * continue action logs an analytics event and calls dispatchDeleteAccountAction. The cancel button
 * restarts the task at MainActivity. dispatchDeleteAccountAction shows a progress dialog and
 * observes the action. On success it opens SplashActivity and on failure it shows an error dialog.
 * Once the action is done, it removes the observer and dismisses the progress dialog.
 */
package casa.keys.vault.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import casa.keys.vault.Application
import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.DeleteAccountAction
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.ui.showProgress
import casa.keys.vault.view.AppButton
import java.util.Observer
import kotlinx.coroutines.delay

class DeleteAccConfirmationActivity : ReduxHorizontalTransitionActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_delete_acc_confirmation)

        render()
    }

    override fun render() = with(this) {
        setupActionBarArrowOnly(this, R.color.white)

        findViewById<AppButton>(R.id.btn_confirm).setOnClickListener {
            alertDialog(
                    R.string.delete_acc_confirmation_dialog_title,
                    R.string.delete_acc_confirmation_dialog_body,
                    R.string.delete_acc_confirmation_dialog_continue_cta,
                    {
                        (this.application as Application)
                                .trackMixPanelEvent("Delete Account Confirmed")
                        dispatchDeleteAccountAction()
                    },
                    R.string.delete_acc_confirmation_dialog_cancel_cta,
                    { },
                    R.drawable.ic_error_thin_icon)
        }
        findViewById<AppButton>(R.id.btn_cancel).setOnClickListener {
            // makeRestartActivityTask makes MainActivity the root of a cleared task, so Back
            // cannot return to this screen.
            val intent = Intent.makeRestartActivityTask(
                    Intent(this, MainActivity::class.java).component)
            startActivity(intent)
        }
    }

    @SuppressLint("CheckResult")
    internal fun dispatchDeleteAccountAction() {
        val deleteAccAction: Action = DeleteAccountAction()
        val progress = showProgress(this, getString(R.string.updating_ellipse))
        // The progress dialog is kept at least this long before it is dismissed
        val minimumAnimationTime = 0L
        // The observer is declared first as a nullable var so the lambda can refer to itself when
        // it unregisters.
        var observer: Observer? = null
        observer = Observer { _, _ ->
            deleteAccAction as DeleteAccountAction
            if (deleteAccAction.isSuccess) {
                startActivity(Intent(this, SplashActivity::class.java))
            } else if (deleteAccAction.isFailure) {
                showDeleteAccountFailure()
            }
            // This is checked separately from success and failure, so cleanup runs whichever way
            // the action ended.
            if (deleteAccAction.isDone) {
                main {
                    if (minimumAnimationTime > 0L) {
                        delay(minimumAnimationTime)
                    }
                    // The observer is removed before the dialog is dismissed, so no later update
                    // can reach this activity.
                    deleteAccAction.deleteObserver(observer)
                    progress.dismiss()
                }
            }
        }
        // The observer is registered before dispatch, so no state change is missed.
        deleteAccAction.addObserver(observer)
        dispatcher.dispatchHighPriority(deleteAccAction)
    }

    @SuppressLint("CheckResult")
    internal fun showDeleteAccountFailure() {
        logger.info("user delete account failure")
        alertDialog(
                R.string.unable_to_delete_title,
                R.string.unable_to_delete_body,
                R.string.ok_caps,
                { },
                image = R.drawable.ic_error_thin_icon)
    }

}
