/*
 * Walks the user through confirming their password before seed export, then opens the word list
 * screen. Tapping continue wraps the typed password in a SeedExportConfirmPWAction and dispatches
 * it at high priority, with a progress dialog shown meanwhile. An observer on that action handles
 * each outcome: on success it marks the device compromised, logs out of Branch and opens
 * SeedExportWordListActivity. When the action is done, the observer removes itself and closes the
 * dialog. On restart, a logged-out state sends the app back through AppController.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import casa.keys.vault.AppController
import casa.keys.vault.R
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.MarkQueuedDevicesCompromisedAction
import casa.keys.vault.redux.impl.action.SeedExportConfirmPWAction
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.util.unknownErrorDialog
import io.branch.referral.Branch
import java.util.Observable
import java.util.Observer
import javax.inject.Inject
import kotlinx.coroutines.delay
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_CODE_DEFAULT

class SeedExportConfirmPasswordActivity : ReduxHorizontalTransitionActivity() {

    @Inject
    lateinit var appController: AppController

    /**
     * Read lazily from the "device_id" extra that intent() sets; the cast throws if the extra is
     * absent.
     */
    val deviceId: String by lazy {
        intent.extras?.get("device_id") as String
    }

    // ONCREATE
    ///////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onRestart, which uses the injected appController.
        inject()

        // INIT VIEWS

        setContentView(R.layout.activity_seed_export_confirm_password)
        setupForDarkBackgroundWizard()
        onClick(casa.keymaster.R.id.btn_continue) {
            verifyPw()
        }
    }

    private fun verifyPw() {
        // Zero skips the delay below, so the dialog closes as soon as the action is done.
        val minimumAnimationTime = 0L

        // SET UP ACTION

        val pw = this.findViewById<EditText>(R.id.input_password).text.toString()
        val action = SeedExportConfirmPWAction(pw)

        // SHOW PROGRESS DIALOG

        val progressDialog = showProgress(this, getString(R.string.updating_ellipse))
        // May be notified more than once; each call shows a dialog for the current state, and only
        // a done action tears the observer down.
        val observer = object : Observer {
            override fun update(o: Observable?, arg: Any?) {

                // ACTION CALLBACK

                when {
                    action.isSuccess -> {
                        // Queued before the word list opens, so the device is already marked
                        // compromised once its seed is shown.
                        markDeviceCompromised(deviceId)
                        Branch.getInstance().logout()
                        horizStartActivityForResult(
                            SeedExportWordListActivity.intent(this@SeedExportConfirmPasswordActivity, deviceId),
                            REQUEST_CODE_DEFAULT
                        )
                    }
                    // A wrong password shows the dialog; both buttons just close it, so the user
                    // stays on this screen.
                    action.isFailure -> {
                        logger.info("pw incorrect")
                        alertDialog(
                            title = R.string.sorry_couldnt_authenticate,
                            message = R.string.unable_to_authenticate,
                            positiveButtonText = R.string.try_again_btn_text,
                            onPositiveClick = {  },
                            negativeButtonText = R.string.yes_contact_us,
                            onNegativeClick = {  }
                        )
                    }
                    else -> {
                        // Reached on any notification where the action is neither success nor
                        // failure.
                        unknownErrorDialog()
                    }
                }

                // IS DONE

                if (action.isDone) {
                    // The delay is a suspending call, which the main block allows.
                    main {

                        if (minimumAnimationTime > 0)
                            delay(minimumAnimationTime)
                        action.deleteObserver(this)
                        progressDialog.dismiss()

                    }
                }
            }
        }

        // Added before dispatch so no notification from the action can arrive unobserved.
        action.addObserver(observer)
        dispatcher.dispatchHighPriority(action)
    }

    fun markDeviceCompromised(deviceId: String) {
        dispatcher.dispatch(MarkQueuedDevicesCompromisedAction(deviceId))
    }















    // ONRESTART
    ////////////

    override fun onRestart() {
        super.onRestart()
        // A null at any step of the chain counts as logged out.
        val loggedIn = Dispatcher.instance
            ?.let { it.appState }
            ?.let { it.composite() }
            ?.appStatusComposite
            ?.isLoggedIn() == true
        if(!loggedIn){
            logger.info("user navigated back but was logged out. show login")
            appController.invalidateAndRestart()
        }
    }

    // RECEIVING ACTIVITY RESULT
    ////////////////////////////

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only results for REQUEST_CODE_DEFAULT reach the superclass; other request codes are
            // dropped.
            REQUEST_CODE_DEFAULT -> super.onActivityResult(requestCode, resultCode, data)
        }
    }











    // RENDER
    /////////

    override fun render() {
    }

    companion object {

        val logger: Logger = LoggerFactory.getLogger(SeedExportConfirmPasswordActivity::class.java)

        /**
         * Puts the key that deviceId reads; callers must pass the device whose seed is exported.
         */
        fun intent(ctx: Context, deviceId : String) =
                Intent(ctx, SeedExportConfirmPasswordActivity::class.java).apply {
                    putExtra("device_id", deviceId)
                }
    }
}
