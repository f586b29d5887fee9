/*
 * Runs a wizard step that switches a device group to the TwoHW key setup type and then starts
 * linking the new device. On continue, the repository update and a synchronous
 * KeysetGroupsUpdatedAction dispatch run under an IO progress dialog. LinkNewDeviceProgress is
 * then started for a result on the main thread. When that screen returns OK for
 * REQUEST_CODE_DEFAULT, this activity finishes with OK as well, passing success back to its own
 * caller. A separate link opens an info screen about how the process works.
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
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.util.withIOProgressDialog
import javax.inject.Inject
import org.jetbrains.anko.intentFor
import casa.keys.vault.REQUEST_CODE_DEFAULT

class ConnectNewHardwareActivity : HorizontalTransitionActivity() {

    companion object : LoggerCompanion(ConnectNewHardwareActivity::class) {

        fun intent(context: Context, deviceGroupId: String, deviceType: String) =
            context.intentFor<ConnectNewHardwareActivity>(
                "device_group_id" to deviceGroupId,
                "device_type" to deviceType)

    }

    /**
     * Read lazily, so it is first read on the continue click. The cast throws if the extra is
     * absent.
     */
    val deviceGroupId by lazy {
        intent.extras?.get("device_group_id") as String
    }

    @Inject
    lateinit var appState: AppState

    @Inject
    lateinit var repository: Repository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any click handler, because those handlers use the injected repository.
        inject(this)

        setContentView(R.layout.activity_connect_new_hardware)

        setupForDarkBackgroundWizard()

        onClick(casa.keymaster.R.id.btn_continue) {
            withIOProgressDialog {
                repository.changeDeviceGroupExpectedLocationTypes(deviceGroupId, DeviceGroup.KeySetupType.TwoHW)
                // Dispatched only after the repository change, so the store sees the updated
                // groups before the next screen opens. Nothing is dispatched if there is no
                // Dispatcher instance.
                Dispatcher.instance?.dispatchSync(KeysetGroupsUpdatedAction())
                main {
                    // Read at click time rather than lazily. A missing extra throws here on the
                    // main thread.
                    val deviceType = intent.extras?.get("device_type") as String
                    this@ConnectNewHardwareActivity
                        .startActivityForResult(LinkNewDeviceProgress.intent(this@ConnectNewHardwareActivity, deviceGroupId, "d", deviceType), REQUEST_CODE_DEFAULT)
                }
            }
        }

        findViewById<TextView>(R.id.how_does_this_work).setOnClickListener {
            startActivity(SimpleInfoActivity.intent(this, R.layout.activity_key_export_info))
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code or result, such as a cancel, falls through to super, leaving this
        // screen open so the user can retry.
        if (requestCode == REQUEST_CODE_DEFAULT && resultCode == Activity.RESULT_OK) finishWithOK()
        else super.onActivityResult(requestCode, resultCode, data)
    }

}
