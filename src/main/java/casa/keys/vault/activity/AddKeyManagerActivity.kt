/*
 * Registers a new key manager for one device group from an email address and a signing switch. The
 * group id arrives as an intent extra, built by the companion's intent helper and read lazily. The
 * primary button runs addKeyManager. It validates the email, then on an IO coroutine labels an
 * unlabeled group, creates the manager, sets its signing permission and dispatches a group
 * refresh, in that order. Results and errors go back through coroutineScope to dismiss the
 * progress dialog, then finish or show an alert.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.emailIsValid
import casa.keys.vault.safeMessage
import casa.keys.vault.model.BaseUser
import casa.keys.vault.postCreateKeyManager
import casa.keys.vault.postKeyManagerCanSignTx
import casa.keys.vault.putDeviceGroupDisplayLabel
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.deviceGroupForId
import casa.keys.vault.util.finishWith
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import org.slf4j.LoggerFactory
import casa.keys.vault.REQUEST_CODE_DEFAULT

class AddKeyManagerActivity : HorizontalTransitionActivity() {
    @Inject
    lateinit var repository: Repository
    @Inject
    lateinit var appState: AppState

    companion object {
        val logger = LoggerFactory.getLogger(AddKeyManagerActivity::class.java)

        /**
         * Puts deviceGroupId under the "device_group_id" extra, the key that deviceGroupId reads
         * back.
         */
        fun intent(context: Context, deviceGroupId: String) : Intent {
            return context.intentFor<AddKeyManagerActivity>("device_group_id" to deviceGroupId)
        }
    }

    /**
     * Read on first access. If the extra is absent, the cast of null to String throws, so the
     * activity must be started with an intent carrying the id.
     */
    val deviceGroupId: String by lazy {
        intent.extras?.get("device_group_id") as String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_key_manager)
        inject(this)
        setupForDarkBackgroundWizard()

        onClick(casa.keymaster.R.id.btn_primary) {
            addKeyManager()
        }
    }

    /**
     * When the trimmed email fails emailIsValid, an error dialog is shown and the method returns
     * before any progress dialog appears.
     */
    private fun addKeyManager() {
        val userEmail = find<EditText>(R.id.input_email).text.toString().trim()
        if (!emailIsValid(userEmail)) {
            alertDialog(R.string.error_generic_title,
                    R.string.missing_add_key_mgr_info,
                    android.R.string.ok,
                    onPositiveClick = { },
                    image = R.drawable.ic_error_thin_icon)
            return
        }

        // Read before the coroutine starts, so the background work uses the switch state at tap
        // time.
        val canSign = find<SwitchCompat>(R.id.switch_can_initiate).isChecked
        val progress = showProgress(this, getString(R.string.adding_key_mgr))
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // Give an existing group without a label a default one before adding the manager
                val appState = Dispatcher.instance?.let { it.appState }
                val deviceGroup = appState?.deviceGroupForId(deviceGroupId)
                if (deviceGroup != null && deviceGroup.displayLabel.isNullOrBlank()) {
                    repository.putDeviceGroupDisplayLabel(deviceGroupId, "Your Team Key Shield")
                }

                val response = repository.postCreateKeyManager(deviceGroupId, userEmail)
                // Uses the id from the create response, so it runs only after creation succeeds.
                // If it fails, the manager stays created and the error goes to the catch block.
                repository.postKeyManagerCanSignTx(response.id, canSign)

                // A synchronous dispatch, so group state is refreshed before the activity
                // finishes.
                Dispatcher.instance?.dispatchSync(KeysetGroupsUpdatedAction())
                coroutineScope.launch {
                    progress.dismiss()
                    // Gives the caller a user built from the response's signing user id and the
                    // typed email, serialized under "user_json".
                    val transientUser = BaseUser(id=response.signingUserId, email=userEmail)
                    finishWithOK("user_json" to parser.serialize(transientUser))
                }
            } catch (ex: Exception) {
                logger.error(ex.safeMessage, ex)
                coroutineScope.launch {
                    progress.dismiss()
                    // Only a 400 whose body contains "already been added", in any letter case,
                    // gets the dedicated dialog. All other errors go to commonErrorHandler.
                    if (ex is Repository.NetworkError && ex.code == 400) {
                        if (ex.body.lowercase().contains("already been added")) {
                            alertDialog(R.string.error_generic_title,
                                    R.string.team_member_already_added,
                                    android.R.string.ok,
                                    onPositiveClick = { },
                                    image = R.drawable.ic_error_thin_icon)
                        } else {
                            commonErrorHandler(ex)
                        }
                    } else {
                        commonErrorHandler(ex)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // A child result for REQUEST_CODE_DEFAULT closes this screen with the same result
            // code.
            REQUEST_CODE_DEFAULT -> finishWith(resultCode)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
