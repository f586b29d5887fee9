/*
 * Shows one team member's key-manager permissions, passed in as a list of device-group
 * permissions, and lets the user change or remove them. The companion's intent builder serializes
 * the list under "device_group_permission", and the lazy property reads it back with parser. The
 * header shows the first entry's signing user. Tapping the switch row sends the opposite of the
 * switch's current state to the repository for every permission, dispatches a refresh and then
 * flips the switch. The delete button asks for confirmation, deletes every permission and finishes
 * with OK. Repository calls run inside withIOProgressDialog, and exceptions are logged and passed
 * to commonErrorHandler.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.deleteKeyManager
import casa.keys.vault.safeMessage
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.postKeyManagerCanSignTx
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.redux.impl.action.UpdateDeviceGroupsAction
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.withIOProgressDialog

import javax.inject.Inject

import org.jetbrains.anko.internals.AnkoInternals
import org.slf4j.LoggerFactory

class EditTeamMemberActivity : HorizontalTransitionActivity() {

    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var appState: AppState

    companion object {

        /**
         * Builds the launch intent; the extra key must match the one read by
         * deviceGroupPermissions.
         */
        fun intent(
                context: BaseActivity,
                deviceGroupPermissions: List<DeviceGroup.Permission>
        ): Intent {
            return AnkoInternals.createIntent(
                    context,
                    EditTeamMemberActivity::class.java,
                    arrayOf("device_group_permission"
                            to context.serializedIntentParam(deviceGroupPermissions))
            )
        }

        val logger = LoggerFactory.getLogger(EditTeamMemberActivity::class.java)
    }

    @Suppress("UNCHECKED_CAST")
    val deviceGroupPermissions by lazy {
        val paramValue = intent.getStringExtra("device_group_permission") ?: ""
        parser.deserialize(paramValue, DeviceGroup.Permission::class) as List<DeviceGroup.Permission>
    }
    val emailTextView by lazy { findViewById<TextView>(R.id.tv_email) }
    val nameTextView by lazy { findViewById<TextView>(R.id.tv_name) }
    val keysContainer by lazy { findViewById<ViewGroup>(R.id.vg_manages_keys_container) }
    val canCreateTxSwitch by lazy { findViewById<SwitchCompat>(R.id.switch_can_initiate) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_team_member)
        setupActionBarArrowOnlyNoTitle()
        inject()

        // The switch is display-only; toggling goes through the container click,
        // which updates the server before flipping the switch.
        canCreateTxSwitch.setOnClickListener(null)
        canCreateTxSwitch.isClickable = false


        // first() throws if the list is empty, so callers must pass at least one permission; if
        // that entry has no signing user, the header and switch keep their layout defaults.
        deviceGroupPermissions.first().signingUser?.let { signingUser ->
            emailTextView.text = signingUser.email
            nameTextView.text = signingUser.displayName
            // Checked when any entry grants SignAndCreate, e.g. two permissions with only one
            // SignAndCreate still show the switch on.
            canCreateTxSwitch.isChecked = deviceGroupPermissions.any {
                it.roleType == DeviceGroup.Permission.Role.SignAndCreate
            }
        }

        // Adds one row per permission under the keys container, in list order.
        deviceGroupPermissions.forEach { deviceGroupPermission ->
            val keyContainer = keysContainer.inflateChild(R.layout.item_manages_key)
            keyContainer.findViewById<TextView>(R.id.tv_initial).text =
                    deviceGroupPermission.signingUser?.displayInitial
            keyContainer.findViewById<TextView>(R.id.text).text =
                    "${deviceGroupPermission.signingUser?.displayName}'s Key"
        }

        onClick(R.id.vg_switch_container) {

            withIOProgressDialog {
                try {

                    deviceGroupPermissions.forEach { deviceGroupPermission ->
                        val canCreate = !canCreateTxSwitch.isChecked
                        repository.postKeyManagerCanSignTx(
                                deviceGroupPermission.id,
                                canCreate
                        )
                    }
                    // Dispatched only after every post returns without an exception.
                    Dispatcher.instance?.dispatch(UpdateDeviceGroupsAction())

                    // The switch is changed only on success, so after an exception it still shows
                    // the previous state.
                    main {
                        canCreateTxSwitch.toggle()
                    }

                } catch (e: Exception) {
                    logger.error(e.safeMessage, e)
                    main { commonErrorHandler(e) }
                }
            }
        }

        onClick(casa.keymaster.R.id.btn_primary) {
            // The name is taken from the first entry only and may be null, which then goes into
            // the title template.
            val keyHolder = deviceGroupPermissions.first().signingUser?.displayName
            alertDialog(
                    title = getString(R.string.delete_key_mgr_title_template, keyHolder),
                    message = getString(R.string.delete_key_mgr_message),
                    positiveButtonText = R.string.yes_continue,
                    onPositiveClick = { deleteKeyManager() },
                    negativeButtonText = R.string.cancel_camelcase,
                    onNegativeClick = {}
            )
        }
    }

    private fun deleteKeyManager() {
        // Every permission in the list is deleted; an exception stops the loop, skips the dispatch
        // and keeps the screen open.
        withIOProgressDialog {
            try {

                deviceGroupPermissions.forEach {
                    repository.deleteKeyManager(it.id)
                }
                Dispatcher.instance?.dispatch(KeysetGroupsUpdatedAction())
                finishWithOK()

            } catch (e: Exception) {
                logger.error(e.safeMessage, e)
                main { commonErrorHandler(e) }
            }
        }
    }
}
