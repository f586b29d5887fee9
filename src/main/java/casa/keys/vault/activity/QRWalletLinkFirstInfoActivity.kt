/*
 * Shows the first instructions screen for linking a QR-based wallet device. The layout and
 * setup-guide link depend on the device type: "passport" gets one pair, and any other value,
 * including null, gets the keystone pair. Continue forwards the intent extras to
 * QRWalletLinkSecondInfoActivity under REQUEST_CODE_DEFAULT. An OK result from that screen makes
 * this one finish with OK too, so the result travels back up the chain.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.safeLet
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import org.jetbrains.anko.browse
import org.jetbrains.anko.internals.AnkoInternals
import casa.keys.vault.REQUEST_CODE_DEFAULT

class QRWalletLinkFirstInfoActivity : ReduxHorizontalTransitionActivity() {

    companion object : LoggerCompanion(QRWalletLinkFirstInfoActivity::class) {

        /**
         * The optional pair is split into separate "signing_user_id" and "signing_user_email"
         * extras, both null when the pair is absent.
         */
        fun intent(
            context: Context,
            deviceGroupId: String,
            locationType: String,
            signingUserIdAndEmail: Pair<String, String>? = null,
            selectedDeviceType: String?,
        ) = AnkoInternals.createIntent(
                context,
                QRWalletLinkFirstInfoActivity::class.java,
                arrayOf(
                        "device_group_id" to deviceGroupId,
                        "location_type" to locationType,
                        "signing_user_email" to (signingUserIdAndEmail?.second ?: null),
                        "signing_user_id" to (signingUserIdAndEmail?.first ?: null),
                        "device_type" to selectedDeviceType,
                )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once here and captured by the continue handler, which passes it on unchanged.
        val deviceType = intent.extras?.get("device_type") as String?
        if (deviceType == "passport") {
            setContentView(R.layout.activity_foundation_link_first_info)
            onClick(R.id.btn_setup_guide) {
                browse("https://support.example/hc/en-us/articles/4415386831245-Passport-Setup")
            }
        } else {
            setContentView(R.layout.activity_keystone_link_first_info)
            onClick(R.id.btn_setup_guide) {
                browse("https://support.example/hc/en-us/articles/4409292318605")
            }
        }
        setupForDarkBackgroundWizard()

        // Extras are read when the button is clicked; the non-null casts for the group id and
        // location type throw if either is missing.
        onClick(casa.keymaster.R.id.btn_continue) {
            val deviceGroupId = intent.extras?.get("device_group_id") as String
            val locationType = intent.extras?.get("location_type") as String
            // The id and email are combined back into a pair through safeLet before being handed
            // to the next screen.
            val signingUserId = intent.extras?.get("signing_user_id") as String?
            val signingUserEmail = intent.extras?.get("signing_user_email") as String?
            horizStartActivityForResult(
                    QRWalletLinkSecondInfoActivity.intent(
                            this@QRWalletLinkFirstInfoActivity,
                            deviceGroupId,
                            locationType,
                            safeLet(signingUserId, signingUserEmail) { id, email -> id to email },
                            deviceType,
                    ),
                    REQUEST_CODE_DEFAULT
            )
        }
    }

    /**
     * Only an OK result for REQUEST_CODE_DEFAULT ends this screen; every other result goes to the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_DEFAULT && resultCode == Activity.RESULT_OK) {
            finishWithOK()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * No redux state is rendered by this screen.
     */
    override fun render() {}
}
