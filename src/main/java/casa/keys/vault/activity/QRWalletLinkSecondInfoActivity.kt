/*
 * This is the second step of a QR-based hardware-device link wizard. It sets its title and
 * setup-guide link from the device type, and lets the user either scan an import QR code or take a
 * separate linking route. A scanned string is wrapped in an AirGapXPubFoundAction, dispatched at
 * high priority, and watched by an Observer that opens a success or failure screen and later
 * dismisses the progress dialog. Either route, when it returns RESULT_OK, finishes this activity
 * with OK, passing the result back to its caller. The value "passport" picks its own strings and
 * guide, and any other device type uses the default ones.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.safeMessage
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.AirGapXPubFoundAction
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.getApiErrorString
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import kotlinx.coroutines.delay
import org.jetbrains.anko.browse
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import java.util.Observer
import casa.keys.vault.REQUEST_CODE_CAPTURE_QR
import casa.keys.vault.REQUEST_CODE_DEFAULT

class QRWalletLinkSecondInfoActivity : ReduxHorizontalTransitionActivity() {

    /**
     * These values are read lazily on first access, so the intent must carry device_group_id and
     * location_type as Strings. A missing value fails the non-null cast at the moment it is first
     * read.
     */
    val deviceGroupId: String by lazy { intent.extras?.get("device_group_id") as String }
    val locationType: String by lazy { intent.extras?.get("location_type") as String }
    /**
     * A missing or null extra falls back to "keystone", so every check below that does not match
     * "passport" takes the default path.
     */
    val deviceType: String by lazy { intent.extras?.get("device_type") as String? ?: "keystone" }

    companion object : LoggerCompanion(QRWalletLinkSecondInfoActivity::class) {
        /**
         * The pair is split into two extras, first as the id and second as the email, and a null
         * pair stores nulls. A null selectedDeviceType also ends up as the "keystone" default
         * through deviceType.
         */
        fun intent(context: Context, deviceGroupId: String, locationType: String, signingUserIdAndEmail: Pair<String, String>? = null, selectedDeviceType: String?) =
            context.intentFor<QRWalletLinkSecondInfoActivity>(
                "device_group_id" to deviceGroupId,
                "location_type" to locationType,
                "signing_user_email" to signingUserIdAndEmail?.second,
                "signing_user_id" to signingUserIdAndEmail?.first,
                "device_type" to selectedDeviceType
            )
    }

    override fun render() {
    }

    /**
     * This launcher is registered as a property initializer so that it exists before the activity
     * starts, as the Activity Result API requires. Only RESULT_OK from the success screen finishes
     * this activity; any other result leaves it open.
     */
    var successLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                finishWithOK()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_keystone_link_second)

        setupForDarkBackgroundWizard()
        // The scanner's result comes back to onActivityResult under REQUEST_CODE_CAPTURE_QR.
        onClick(casa.keymaster.R.id.btn_primary) {
            horizStartActivityForResult(intentFor<QrCaptureActivity>(), REQUEST_CODE_CAPTURE_QR)
        }

        // The alternative route reports back under REQUEST_CODE_DEFAULT, where RESULT_OK also
        // finishes this activity.
        onClick(R.id.btn_secondary) {
            horizStartActivityForResult(
                LinkNewDeviceProgress.intent(this, deviceGroupId, locationType, deviceType),
                REQUEST_CODE_DEFAULT
            )
        }

        find<TextView>(casa.keymaster.R.id.tv_title).text = when (deviceType) {
            "passport" -> {
                getString(R.string.next_we_re_going_to_scan_the_import_qr_code_from_your_foundation_device)
            }
            else -> {
                getString(R.string.next_we_re_going_to_scan_the_import_qr_code_from_your_keystone_device)
            }
        }

        onClick(R.id.btn_setup_guide) {
            browse(
                when (deviceType) {
                    "passport" -> "https://support.example/hc/en-us/articles/4415386831245-Passport-Setup"
                    else -> "https://support.example/hc/en-us/articles/4409292318605"
                }
            )
        }
    }

    /**
     * Results are routed by request code: a scan result triggers the link action, the alternative
     * route's OK finishes this activity, and anything else goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_CAPTURE_QR && resultCode == RESULT_OK) {
            // If data, its extras or SCAN_RESULT is missing, the result is ignored and the screen
            // stays as it is.
            data?.extras?.getString("SCAN_RESULT")?.let { str ->
                logger.debug("scanned str: $str")
                val activity = this
                try {
                    val minimumAnimationTime = 0L
                    val action = AirGapXPubFoundAction(deviceGroupId, locationType, str, deviceType)

                    val dialog = showProgress(
                        this,
                        getString(R.string.updating_ellipse)
                    )

                    // Keeps the progress dialog up until the action is done
                    var observer: Observer? = null
                    // The observer is declared as a nullable var first so the lambda can refer to
                    // itself when it unregisters. It runs on each notification from the action. On
                    // Success it records two analytics events and opens the success screen through
                    // successLauncher, whose OK result then finishes this activity.
                    observer = Observer { _, _ ->
                        if (action.state is Action.State.Finished.Success) {
                            (application as casa.keys.vault.Application).trackMixPanelEvent("Hardware Key Set Up")
                            (application as casa.keys.vault.Application).trackBranchEvent("device.hardwareKeySetUp")
                            successLauncher.launch(
                                GenericSuccessActivity
                                    .intent(
                                        activity,
                                        title = R.string.you_successfully_setup_hardware,
                                        message = when (deviceType) {
                                            "passport" -> R.string.youve_added_foundation_to_multisig
                                            else -> R.string.youve_added_keystone_to_multisig
                                        },
                                        buttonText = R.string.got_it
                                    )
                            )
                        } else {
                            // The failure screen's support link and text follow the same
                            // device-type choice as the setup-guide button.
                            when (deviceType) {
                                "passport" -> startActivity(
                                    casa.keys.vault.activity.KeystoneFailureActivity.intent(
                                        activity,
                                        subtitle = getApiErrorString(action.state as Action.State.Finished.Failure, activity),
                                        supportLink = "https://support.example/hc/en-us/articles/4415386831245-Passport-Setup",
                                        supportText = getString(R.string.read_our_foundation_setup_guide)
                                    )
                                )
                                else -> startActivity(
                                    casa.keys.vault.activity.KeystoneFailureActivity.intent(
                                        activity,
                                        subtitle = getApiErrorString(action.state as Action.State.Finished.Failure, activity),
                                        supportLink = "https://support.example/hc/en-us/articles/4409292318605",
                                        supportText = getString(R.string.read_our_keystone_setup_guide)
                                    )
                                )
                            }
                        }
                        // Cleanup runs only once the action reports done, in a coroutine on the
                        // main thread. The delay applies only when minimumAnimationTime is
                        // positive; with 0 the observer is removed and the dialog dismissed at
                        // once.
                        if (action.isDone) {
                            activity.main {
                                val millis = minimumAnimationTime
                                if (millis > 0L) {
                                    delay(millis)
                                }
                                // Detaching the observer stops later notifications from reopening
                                // the success or failure screens.
                                action.deleteObserver(observer)
                                dialog.dismiss()
                            }
                        }
                    }
                    // The observer is attached before dispatch so that no state change from the
                    // action is missed.
                    action.addObserver(observer)
                    activity.dispatcher.dispatchHighPriority(action)
                } catch (e: Exception) {
                    // This catches only exceptions thrown while building the action, showing the
                    // dialog or dispatching it. Exceptions thrown later inside the observer are
                    // not caught here.
                    LinkNewEmailDeviceIntro.logger.error(e.safeMessage, e)
                    commonErrorHandler(e)
                }
            }
        } else if (requestCode == REQUEST_CODE_DEFAULT && resultCode == RESULT_OK) {
            // The alternative linking route succeeded, so this step passes OK back to its caller.
            finishWithOK()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
