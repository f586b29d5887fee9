/*
 * Lets the user choose between two key setup types for a device group and saves the choice. The
 * group arrives as JSON in the launching intent. The two containers act as a radio pair: each
 * holds its KeySetupType in its tag, the one matching the group's current type starts selected,
 * and clicks move the selection. On continue, only a changed type is saved to the repository,
 * followed by a refresh dispatch and an OK result.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import casa.keys.vault.AppState
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.changeDeviceGroupExpectedLocationTypes
import casa.keys.vault.safeMessage
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.util.withIOProgressDialog
import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor
import javax.inject.Inject

class ChooseKeySetupTypeActivity : HorizontalTransitionActivity() {

    @Inject
    lateinit var appState: AppState

    @Inject
    lateinit var repository: Repository

    /**
     * The launching intent must carry the serialized group under EXTRA_DEVICE_GROUP, as the
     * companion's intent function builds it.
     */
    val deviceGroup: DeviceGroup by lazy {
        intent.getStringExtra(EXTRA_DEVICE_GROUP)?.let {
            parser.deserialize(it, DeviceGroup::class) as DeviceGroup
        } as DeviceGroup
    }

    /**
     * These lazy lookups must first run after setContentView, which onCreate does before touching
     * them.
     */
    val twoHwContainer: ViewGroup by lazy { findViewById<ViewGroup>(R.id.vg_2hw) }
    val mobileAndHw: ViewGroup by lazy { findViewById<ViewGroup>(R.id.vg_mobile_and_hw) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_key_setup_type)
        // Injection must come before the continue handler uses repository.
        inject()
        setupForDarkBackgroundWizard()
        val keySetupTypeContainers = listOf(
            twoHwContainer,
            mobileAndHw
        )
        // Each container carries the setup type it stands for
        twoHwContainer.tag = DeviceGroup.KeySetupType.TwoHW
        mobileAndHw.tag = DeviceGroup.KeySetupType.MobileAndHW
        // If the group's type matches neither tag, nothing starts selected, and continue then just
        // finishes with OK.
        keySetupTypeContainers.firstOrNull { it.tag == deviceGroup.keySetupType }?.isSelected = true
        twoHwContainer.setOnClickListener {
            twoHwContainer.isSelected = true
            mobileAndHw.isSelected = false
        }
        mobileAndHw.setOnClickListener {
            twoHwContainer.isSelected = false
            mobileAndHw.isSelected = true
        }
        onClick(casa.keymaster.R.id.btn_continue) {
            // For example, a TwoHW group with mobileAndHw picked yields MobileAndHW, which
            // differs, so it is saved. An unchanged or null tag skips the repository entirely.
            val tag = keySetupTypeContainers.firstOrNull { it.isSelected }?.tag
            if (deviceGroup.keySetupType != tag && tag is DeviceGroup.KeySetupType) {
                withIOProgressDialog {
                    try {
                        repository.changeDeviceGroupExpectedLocationTypes(
                            deviceGroup.id,
                            tag
                        )
                        // The group update is dispatched after the save succeeds, so that group
                        // state is refreshed before the activity closes.
                        Dispatcher.instance?.dispatchSync(KeysetGroupsUpdatedAction())
                        finishWithOK()
                    } catch (e: Exception) {
                        logger.error(e.safeMessage, e)
                        // This block runs off the main thread, so the error handling is posted
                        // back to main.
                        main {
                            commonErrorHandler(e)
                        }
                    }
                }
            } else
                finishWithOK()
        }
        onClick(R.id.btn_help_me_choose) {
            browse("https://help.example/articles/choosing-your-basic-multisig-setup")
        }
    }

    companion object : LoggerCompanion(ChooseKeySetupTypeActivity::class) {
        private const val EXTRA_DEVICE_GROUP = "device_group"

        fun intent(context: Context, deviceGroup: DeviceGroup): Intent = context.intentFor<ChooseKeySetupTypeActivity>(
            EXTRA_DEVICE_GROUP to JsonParser.serialize(deviceGroup)
        )
    }
}
