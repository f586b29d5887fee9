/*
 * Wizard step shown before linking a hardware key to a device group. The group arrives as a JSON
 * extra and is rebuilt only when first used. Continue opens LinkNewDeviceChooserActivity for that
 * group. If that flow reports RESULT_OK, this step also finishes with OK, so the success passes
 * back up to whoever started it.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor
import casa.keys.vault.REQUEST_CODE_DEFAULT

class TwoHardwareKeysCheckActivity : HorizontalTransitionActivity() {

    /**
     * Reverses the JsonParser.serialize call in intent(); if the extra is missing, the cast of
     * null to DeviceGroup throws on first access.
     */
    val deviceGroup: DeviceGroup by lazy {
        intent.getStringExtra("device_group")?.let { parser.deserialize(it, DeviceGroup::class) as DeviceGroup } as DeviceGroup
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection runs before any click can read deviceGroup, which depends on the parser.
        inject()
        setContentView(R.layout.activity_two_hardware_keys_check)
        setupForDarkBackgroundWizard()

        // Only the group's id is sent to the chooser; the other arguments are fixed here.
        onClick(casa.keymaster.R.id.btn_continue) {
            horizStartActivityForResult(
                LinkNewDeviceChooserActivity.intent(
                    this,
                    deviceGroup.id,
                    "d",
                    true,
                    null
                ),
                REQUEST_CODE_DEFAULT
            )
        }

        onClick(R.id.btn_need_hardware_key) {
            browse("https://support.vault.example/hc/en-us/articles/7933771556621-Where-to-purchase-your-hardware-device")
        }
    }

    /**
     * A cancelled or failed chooser result does not finish this screen, so the user can try
     * Continue again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == REQUEST_CODE_DEFAULT && resultCode == Activity.RESULT_OK -> {
                finishWithOK()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object : LoggerCompanion(TwoHardwareKeysCheckActivity::class) {
        /**
         * Callers should build the launch intent here so the extra key and JSON format match what
         * deviceGroup expects.
         */
        fun intent(context: Context, deviceGroup: DeviceGroup) = context.intentFor<TwoHardwareKeysCheckActivity>(
            "device_group" to JsonParser.serialize(deviceGroup)
        )
    }
}
