/*
 * Collects a name and an email, checks them on the main thread, then runs a chain of repository
 * calls on a background thread behind a progress dialog. The chain finds the device group picked
 * by keyShield(), sets its expected location types, creates a key manager for the email and
 * assigns it, and grants signing when the assigned role lacks it. It then dispatches a
 * group-update action, saves a flag and opens the next screen with the email. Errors in the chain
 * are logged and passed to commonErrorHandler on the main thread.
 */
package casa.keys.vault.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.changeDeviceGroupExpectedLocationTypes
import casa.keys.vault.emailIsValid
import casa.keys.vault.getDeviceGroups
import casa.keys.vault.safeMessage
import casa.keys.vault.keyShield
import casa.keys.vault.postAssignKeyManager
import casa.keys.vault.postCreateKeyManager
import casa.keys.vault.postKeyManagerCanSignTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.withIOProgressDialog
import javax.inject.Inject

class AddInheritanceKeyManagerActivity : HorizontalTransitionActivity() {

    /**
     * Filled by inject() in onCreate, so the click handler can only use these after that call has
     * run.
     */
    @Inject lateinit var appState: AppState
    @Inject lateinit var repository: Repository

    /**
     * Resolved on first read, which only happens in the click handler, after setContentView has
     * set the layout.
     */
    val nameInput by lazy { findViewById<EditText>(R.id.input_name) }
    val emailInput by lazy { findViewById<EditText>(R.id.input_email) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_inheritance_key_manager)
        inject()
        setupActionBarArrowOnlyNoTitle()

        onClick(casa.keymaster.R.id.btn_primary) {
            val name = nameInput.text.toString()
            val email = emailInput.text.toString()
            // Checks run in order, so a blank name is reported even if the email is also bad.
            when {
                name.isBlank() -> {
                    Toast.makeText(this, R.string.must_supply_a_name, Toast.LENGTH_SHORT).show()
                }
                // A blank email short-circuits before emailIsValid is called.
                email.isBlank() || !emailIsValid(email) -> {
                    Toast.makeText(this, R.string.must_supply_an_email, Toast.LENGTH_SHORT).show()
                }
                else -> {
                    withIOProgressDialog {
                        try {
                            val groups = repository.getDeviceGroups()
                            // Null when keyShield() finds no group; the handler then reports a
                            // null error and stops before any change is made.
                            val keyshieldGroup = groups.keyShield()?.id
                            if (keyshieldGroup == null) {
                                main { commonErrorHandler(null) }
                                return@withIOProgressDialog
                            }
                            // Runs before the key manager is created; if a later step throws, this
                            // change is not undone.
                            repository.changeDeviceGroupExpectedLocationTypes(
                                keyshieldGroup,
                                DeviceGroup.KeySetupType.SixthKeyKeyShield
                            )

                            // create & add key
                            val keyManagerPermission = repository.postCreateKeyManager(keyshieldGroup, email)
                            // Takes signingUserId from the creation result, so it must follow
                            // postCreateKeyManager.
                            val finalStepPermission = repository.postAssignKeyManager(
                                keyshieldGroup,
                                keyManagerPermission.signingUserId,
                                "g",
                                true
                            )
                            // An extra request is made only when the role differs from
                            // SignAndCreate.
                            if (finalStepPermission.roleType != DeviceGroup.Permission.Role.SignAndCreate) {
                                // the assigned role does not allow signing yet, so grant it
                                repository.postKeyManagerCanSignTx(finalStepPermission.id, true)
                            }
                            // The safe call skips dispatch when no Dispatcher instance exists.
                            Dispatcher.instance?.dispatchSync(KeysetGroupsUpdatedAction())
                            repository.save(
                                "keyshield_tutorial_needed",
                                DeviceGroup.KeySetupType.SixthKeyKeyShield.name
                            )
                            startActivity(LinkInheritanceKeyInfoActivity.intent(this@AddInheritanceKeyManagerActivity, email))
                        } catch (e: Exception) {
                            // Requests that succeeded before the exception are left in place.
                            logger.error(e.safeMessage, e)
                            main { commonErrorHandler(e) }
                        }
                    }
                }
            }
        }
    }
}
