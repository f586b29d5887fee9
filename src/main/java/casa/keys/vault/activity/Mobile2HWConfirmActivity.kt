/*
 * Lets the user confirm switching a device group to mobile-plus-hardware key setup. The group
 * arrives as JSON in the launching intent and is rebuilt lazily on first use. Pressing continue
 * records the new setup type through the repository, dispatches a device-group update, then opens
 * the mobile setup screen for a result. An OK result from that screen closes this one with OK too,
 * so success flows back to the caller.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import casa.keys.vault.AppState
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.changeDeviceGroupExpectedLocationTypes
import casa.keys.vault.safeMessage
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UpdateDeviceGroupsAction
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.withIOProgressDialog
import javax.inject.Inject
import org.jetbrains.anko.internals.AnkoInternals
import casa.keys.vault.REQUEST_CODE_DEFAULT

class Mobile2HWConfirmActivity : HorizontalTransitionActivity() {

    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var appState: AppState

    /**
     * Reads the "device_group" extra written by intent() below, so this activity expects to be
     * started through that helper; deserialization happens once, on first access.
     */
    val deviceGroup: DeviceGroup by lazy {
        intent.getStringExtra("device_group")?.let { parser.deserialize(it, DeviceGroup::class) as DeviceGroup } as DeviceGroup
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_2hw_confirm)

        setupActionBarArrowOnlyNoTitle()

        // Fills the @Inject fields; it must run before the continue handler uses the repository.
        inject()

        onClick(casa.keymaster.R.id.btn_continue) {
            withIOProgressDialog {
                try {
                    // If this call throws, the dispatch and the navigation below are skipped and
                    // the error goes to the catch block instead.
                    repository.changeDeviceGroupExpectedLocationTypes(
                            deviceGroup.id,
                            DeviceGroup.KeySetupType.MobileAndHW)
    
                    Dispatcher.instance?.dispatchSync(UpdateDeviceGroupsAction())
    
                    horizStartActivityForResult(MobileSetupActivity.intent(this@Mobile2HWConfirmActivity, deviceGroup.id), REQUEST_CODE_DEFAULT)
                } catch (e: Exception) {
                    logger.error(e.safeMessage, e)
    
                    main {
                        commonErrorHandler(e)
                    }
                }
            }
        }

        findViewById<TextView>(R.id.how_does_this_work).setOnClickListener {
            startActivity(SimpleInfoActivity.intent(this, R.layout.activity_key_export_info))
        }
    }

    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?)
    {
        // Only an OK result for the request started by the continue button finishes this screen; a
        // cancel or any other request code goes to the default handling and leaves it open.
        if (requestCode == REQUEST_CODE_DEFAULT && resultCode == Activity.RESULT_OK) {
            finishWithOK()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object: LoggerCompanion(Mobile2HWConfirmActivity::class) {

        fun intent(context: Context, deviceGroup: DeviceGroup): Intent = AnkoInternals.createIntent(
            context,
            Mobile2HWConfirmActivity::class.java,
            arrayOf("device_group" to JsonParser.serialize(deviceGroup))
        )
    }
}
