/*
 * Explains a switch between key setups for a DeviceGroup passed in as a JSON extra. onCreate sets
 * the image, title and body from the group's keySetupType. Continue starts the matching check
 * screen with REQUEST_CODE_DEFAULT. When that screen returns RESULT_OK, this one finishes OK with
 * "keysetup_type" set to the other setup. "Nevermind" finishes canceled.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import casa.keys.vault.AppState
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard

import javax.inject.Inject

import org.jetbrains.anko.internals.AnkoInternals
import casa.keys.vault.REQUEST_CODE_DEFAULT

class SwitchKeySetupInfoActivity : HorizontalTransitionActivity() {
    companion object : LoggerCompanion(SwitchKeySetupInfoActivity::class) {
        /**
         * The group is serialized to a JSON string under "device_group", which the deviceGroup
         * property reads back.
         */
        fun intent(context: Context, deviceGroup: DeviceGroup): Intent = AnkoInternals.createIntent(
                context, SwitchKeySetupInfoActivity::class.java, arrayOf("device_group" to JsonParser.serialize(deviceGroup)))
    }

    @Inject lateinit var appState: AppState
    @Inject lateinit var repository: Repository

    /**
     * If the extra is missing, the trailing cast of null throws on first access, so launch through
     * intent().
     */
    val deviceGroup: DeviceGroup by lazy {
        intent.getStringExtra("device_group")?.let { parser.deserialize(it, DeviceGroup::class) as DeviceGroup } as DeviceGroup
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_switch_key_setup_info)
        setupForDarkBackgroundWizard()
        inject()

        // MobileAndHW shows the move to two hardware keys, and TwoHW shows the move to a mobile
        // key. Any other type leaves the layout's default image and text.
        when (deviceGroup.keySetupType) {
            DeviceGroup.KeySetupType.MobileAndHW -> {
                findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ill_2hw_mobile_to_hw)
                findViewById<TextView>(R.id.tv_title).setText(R.string.switch_your_basic_multisig_to_hw)
                findViewById<TextView>(R.id.tv_body).setText(R.string.youll_still_manage_your_keys)
            }
            DeviceGroup.KeySetupType.TwoHW -> {
                findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ill_2hw_safe_to_mobile)
                findViewById<TextView>(R.id.tv_title).setText(R.string.switch_your_basic_multisig_to_have_mobile)
                findViewById<TextView>(R.id.tv_body).setText(R.string.this_allows_you_to_conveniently_sign_tx)
            }
            // Unknown is only logged here; the screen still shows and the continue handler cancels
            // later.
            DeviceGroup.KeySetupType.Unknown -> logger.error("unknown keySetupType: $deviceGroup") // shouldn't happen
            else -> {}
        }

        onClick(R.id.btn_nevermind) { finishWithCanceled() }

        // This follows the same branching as the display above. Unknown finishes canceled, and any
        // other unlisted type leaves the button doing nothing.
        onClick(R.id.btn_continue) {
            when (deviceGroup.keySetupType) {
                DeviceGroup.KeySetupType.MobileAndHW -> horizStartActivityForResult(TwoHardwareKeysCheckActivity.intent(this, deviceGroup), REQUEST_CODE_DEFAULT)
                DeviceGroup.KeySetupType.TwoHW -> horizStartActivityForResult(Mobile2HWCheckActivity.intent(this, deviceGroup), REQUEST_CODE_DEFAULT)
                DeviceGroup.KeySetupType.Unknown -> {
                    // shouldn't happen
                    logger.error("not sure what to do with $deviceGroup")
                    finishWithCanceled()
                }
                else -> {}
            }
        }
    }

    /**
     * Only RESULT_OK on REQUEST_CODE_DEFAULT finishes this screen. A canceled check or any other
     * request code goes to super, and this screen stays open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_DEFAULT -> when (resultCode) {
                Activity.RESULT_OK -> finishWithOkAndKeyType()
                else -> super.onActivityResult(requestCode, resultCode, data)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun finishWithOkAndKeyType() {
        // The result is the setup being switched to. For example, a MobileAndHW group returns
        // TwoHW, and a TwoHW group returns MobileAndHW. Unknown or any other type also falls to
        // TwoHW.
        val keySetupType = when (deviceGroup.keySetupType) {
            DeviceGroup.KeySetupType.TwoHW -> DeviceGroup.KeySetupType.MobileAndHW
            else -> DeviceGroup.KeySetupType.TwoHW
        }

        // The caller reads the new setup from the "keysetup_type" result extra.
        finishWithOK("keysetup_type" to keySetupType)
    }
}
