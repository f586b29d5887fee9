/*
 * Lets the user pick a hardware signing device brand for a device group and then opens the
 * matching setup screen. onCreate looks the group up in the dispatcher's app state: an ETH
 * multisig group gets a two-brand layout, and any other group gets a five-brand layout. Each brand
 * view is tagged with its device type, and one shared listener tracks a single selection. The
 * primary button sends Keystone and Foundation to a QR wallet flow, sometimes after a dispatched
 * update, and sends other brands to hardware connection or email intro screens.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.locationTypeToName
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UpdateExpectedLocationsTypeAction
import casa.keys.vault.safeLet
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.commonActionErrorHandler
import casa.keys.vault.util.deviceGroupForId
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.appState
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import java.util.Observer
import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor
import casa.keys.vault.REQUEST_CODE_DEFAULT

class LinkNewDeviceChooserActivity : ReduxHorizontalTransitionActivity() {
    override fun render() {}

    /**
     * Extras are read lazily on first access. The non-null casts rely on the intent having been
     * built by the companion intent(), which always puts location_type, is_2hw_setup and
     * device_group_id.
     */
    val locationType: String by lazy {
        intent.extras?.get("location_type") as String
    }

    val is2hwSetup: Boolean by lazy {
        intent.extras?.get("is_2hw_setup") as Boolean
    }

    val deviceGroupId: String by lazy {
        intent.extras?.get("device_group_id") as String
    }

    /**
     * The companion puts null here when no signing pair is given. The pair is rebuilt in the click
     * handler only if both id and email are present.
     */
    val signingUserEmail: String? by lazy {
        intent.extras?.get("signing_user_email") as String?
    }

    val signingUserId: String? by lazy {
        intent.extras?.get("signing_user_id") as String?
    }

    private val vTrezor: View by lazy { findViewById<View>(R.id.iv_trezor) }
    private val vLedger: View by lazy { findViewById<View>(R.id.iv_ledger) }
    /**
     * These three views are lateinit because only the non-ETH layout has them. onCreate assigns
     * them on that branch only.
     */
    private lateinit var vColdCard: View
    private lateinit var vKeystone: View
    private lateinit var vFoundation: View
    val tvTitle: TextView by lazy { findViewById<TextView>(casa.keymaster.R.id.tv_title) }

    private val btnPrimary: Button by lazy { findViewById<Button>(casa.keymaster.R.id.btn_primary) }

    /**
     * The brand click listener sets both of these together. The primary button stays disabled
     * until a brand is tapped.
     */
    private var selectedBrandViewId: Int? = null
    private var selectedDeviceType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the dispatcher is null or the group is not found, this is null, and the non-ETH
        // layout is used.
        val dGroup = Dispatcher.instance?.let { it.appState }?.let { it.deviceGroupForId(deviceGroupId) }
        val isETHDeviceGroup = dGroup?.isEthMultisig() ?: false

        if (isETHDeviceGroup) {
            setContentView(R.layout.activity_link_new_device_chooser_eth)
        } else {
            setContentView(R.layout.activity_link_new_device_chooser)
            vColdCard = findViewById<View>(R.id.iv_coldcard)
            vKeystone = findViewById<View>(R.id.iv_keystone)
            vFoundation = findViewById<View>(R.id.iv_foundation)
        }
        setupForDarkBackgroundWizard()

        tvTitle.text = getString(R.string.setup_hw_key_title_template, getString(locationTypeToName(locationType)))

        // Each pair links a brand view to the device type string stored in its tag. That string is
        // later passed on as selectedDeviceType, and the Foundation view maps to "passport".
        val drawables = if (isETHDeviceGroup) {
            listOf(
                vTrezor to "trezor",
                vLedger to "ledger"
            )
        } else {
            listOf(
                vTrezor to "trezor",
                vLedger to "ledger",
                vColdCard to "coldcard",
                vKeystone to "keystone",
                vFoundation to "passport"
            )
        }
        btnPrimary.isEnabled = false
        // One listener serves every brand view. It records the tapped view's id and tag and marks
        // only that view selected, so tapping Ledger after Trezor deselects Trezor.
        val listener = View.OnClickListener { view ->
            selectedBrandViewId = view.id
            selectedDeviceType = view.tag as String
            btnPrimary.isEnabled = true
            drawables.forEach { (v, _) ->
                v.isSelected = (v.id == selectedBrandViewId)
            }
        }
        drawables.forEach { (v, deviceType) ->
            v.apply {
                setOnClickListener(listener)
                // The tag is set here, before any click can happen, because the listener casts it
                // to String.
                tag = deviceType
            }
        }
        onClick(R.id.btn_secondary) {
            browse("https://help.example/hc/en-us/articles/7933771556621-Where-to-purchase-your-hardware-device")
        }

        btnPrimary.setOnClickListener {
            // This is non-null only when both the id and the email extras exist; otherwise the
            // next screens receive null.
            val signingUserIdAndEmail: Pair<String, String>? = safeLet(signingUserId, signingUserEmail) { id, email -> id to email }
            // The isInitialized checks cover the ETH layout, where these views were never assigned
            // and reading their ids would throw.
            if (::vKeystone.isInitialized && ::vFoundation.isInitialized && (selectedBrandViewId == vKeystone.id || selectedBrandViewId == vFoundation.id)) {
                if (is2hwSetup) {
                    // In the two-hardware case the group's key setup type is updated first. On
                    // success the QR flow starts; otherwise the common error handler runs and
                    // cancels this screen.
                    val action =
                        UpdateExpectedLocationsTypeAction(deviceGroupId = deviceGroupId, keySetupType = DeviceGroup.KeySetupType.TwoHW)
                    val dialog = showProgress(this, getString(R.string.updating_ellipse))
                    var observer: Observer? = null
                    // Keeps the progress dialog up until the action is done, then removes itself
                    observer = Observer { _, _ ->
                        if (action.state is Action.State.Finished.Success) {
                            transitionToQRWalletSetup(signingUserIdAndEmail)
                        } else {
                            commonActionErrorHandler(action) { finishWithCanceled() }
                        }
                        // The observer may fire for intermediate states. It is removed and the
                        // dialog closed, on the main thread, only once the action is done.
                        if (action.isDone) {
                            main {
                                action.deleteObserver(observer)
                                dialog.dismiss()
                            }
                        }
                    }
                    action.addObserver(observer)
                    dispatcher.dispatchHighPriority(action)
                } else {
                    // If a signer is known, the email device intro comes next; without one, the
                    // flow goes straight to QR wallet setup with a null pair.
                    if (signingUserIdAndEmail != null) {
                        horizStartActivityForResult(
                            LinkNewEmailDeviceIntro.intent(this, deviceGroupId, locationType, selectedDeviceType!!, signingUserIdAndEmail),
                            REQUEST_CODE_DEFAULT
                        )
                    } else {
                        transitionToQRWalletSetup(signingUserIdAndEmail)
                    }
                }
            } else if (selectedBrandViewId != null && selectedDeviceType != null) {
                // For other brands, two-hardware setup connects the device directly, while other
                // setups go through the email device intro. With no selection the click does
                // nothing.
                if (is2hwSetup) {
                    horizStartActivityForResult(
                        ConnectNewHardwareActivity.intent(this, deviceGroupId, selectedDeviceType!!),
                        REQUEST_CODE_DEFAULT
                    )
                } else {
                    horizStartActivityForResult(
                        LinkNewEmailDeviceIntro.intent(this, deviceGroupId, locationType, selectedDeviceType!!, signingUserIdAndEmail),
                        REQUEST_CODE_DEFAULT
                    )
                }
            }
        }
    }

    private fun transitionToQRWalletSetup(signingUserIdAndEmail: Pair<String, String>?) {
        horizStartActivityForResult(
            QRWalletLinkFirstInfoActivity.intent(this, deviceGroupId, locationType, signingUserIdAndEmail, selectedDeviceType),
            REQUEST_CODE_DEFAULT
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // An OK result from any child started with REQUEST_CODE_DEFAULT also finishes this step
        // with OK, so the chain of screens closes together. Other results go to the superclass.
        if (requestCode == REQUEST_CODE_DEFAULT && resultCode == RESULT_OK) {
            finishWithOK()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object : LoggerCompanion(LinkNewDeviceChooserActivity::class) {
        /**
         * Builds the launch intent. The pair is split into separate id and email extras, and both
         * are null when no pair is passed.
         */
        fun intent(
            context: Context,
            deviceGroupId: String,
            locationType: String,
            is2hwSetup: Boolean = false,
            signingUserIdAndEmail: Pair<String, String>? = null
        ): Intent =
            context.intentFor<LinkNewDeviceChooserActivity>(
                "device_group_id" to deviceGroupId,
                "location_type" to locationType,
                "is_2hw_setup" to is2hwSetup,
                "signing_user_email" to signingUserIdAndEmail?.second,
                "signing_user_id" to signingUserIdAndEmail?.first
            )
    }
}
