/*
 * Lets the user pick who manages keys for one location of a device group, then either saves that
 * choice through the repository or passes it on to a device-linking flow. Callers build the launch
 * intent with the companion's intent function, and the lazy properties read those extras back
 * under the same keys. onResume rebuilds the list from the dispatcher's app state each time the
 * screen comes back, keeping one permission per signing user. The Save button and the user
 * returned by the add-manager screen both lead to onTeamMemberSelected, and any result from a
 * linking screen closes this one with OK.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import casa.keys.vault.AppState
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.adapter.AssignKeyManagerAdapter
import casa.keys.vault.safeMessage
import casa.keys.vault.model.BaseUser
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.locationTypeToName
import casa.keys.vault.deleteKeyManager
import casa.keys.vault.postAssignKeyManager
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UpdateDeviceGroupsAction
import casa.keys.vault.safeLet
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.updateDeviceGroupPermission
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.deviceGroupForId
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.util.withIOProgressDialog
import org.jetbrains.anko.textResource
import org.jetbrains.anko.internals.AnkoInternals
import javax.inject.Inject
import casa.keys.vault.REQUEST_CODE_DEFAULT
import casa.keys.vault.REQUEST_CODE_LINK_NEW_INTRO

class AssignKeyManagerActivity : HorizontalTransitionActivity(),
    AssignKeyManagerAdapter.Delegate {
    companion object : LoggerCompanion(AssignKeyManagerActivity::class) {
        /**
         * The permission is stored as a JSON string, or null when absent, so deviceGroupPermission
         * can parse it back on first access.
         */
        fun intent(
            context: Context,
            deviceGroupId: String,
            locationType: String,
            assignOnly: Boolean = false,
            deviceGroupPermission: DeviceGroup.Permission? = null
        ): Intent {
            return AnkoInternals.createIntent(
                context, AssignKeyManagerActivity::class.java,
                arrayOf<Pair<String, Any?>>(
                    "device_group_id" to deviceGroupId,
                    "location_type" to locationType,
                    "assign_only" to assignOnly,
                    "device_group_permission" to if (deviceGroupPermission != null) JsonParser.serialize(deviceGroupPermission) else null
                )
            )
        }
    }

    @Inject
    lateinit var appState: AppState

    @Inject
    lateinit var repository: Repository

    /**
     * These casts are non-nullable, so the activity must be launched through intent(); a missing
     * extra makes the first access throw.
     */
    val locationType: String by lazy {
        intent.extras?.get("location_type") as String
    }

    val deviceGroupId: String by lazy {
        intent.extras?.get("device_group_id") as String
    }

    val assignOnly: Boolean by lazy {
        intent.extras?.get("assign_only") as Boolean
    }

    /**
     * Null here marks a brand-new assignment in onTeamMemberSelected; otherwise it is the existing
     * permission being replaced or updated.
     */
    val deviceGroupPermission: DeviceGroup.Permission? by lazy {
        intent.getStringExtra("device_group_permission")?.let {
            parser.deserialize(it, DeviceGroup.Permission::class) as DeviceGroup.Permission?
        }
    }

    private val recyclerView: RecyclerView by lazy {
        findViewById<RecyclerView>(casa.keymaster.R.id.recycler_view)
    }

    val removeInheritanceButton: Button by lazy {
        findViewById<Button>(R.id.btn_secondary)
    }

    private var adapter: AssignKeyManagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_assign_key_manager)

        // Injection must come before onResume, which reads appState.user, and before any
        // repository call.
        inject(this)

        setupForDarkBackgroundWizard()

        // The location type is resolved to a string resource and inserted into the template, so an
        // unknown type fails here at startup.
        findViewById<TextView>(casa.keymaster.R.id.tv_title).text =
            resources.getString(
                R.string.who_will_be_managing_template,
                getString(locationType.let(::locationTypeToName))
            )

        recyclerView.layoutManager =
            LinearLayoutManager(this)

        findViewById<TextView>(casa.keymaster.R.id.btn_primary).textResource = R.string.save_titlecase
        // Does nothing until onResume has built the adapter and a user is selected.
        onClick(casa.keymaster.R.id.btn_primary) {
            adapter?.currentSelectedUser?.let {
                onTeamMemberSelected(it)
            }
        }

        // Only the "g" location type shows the secondary button, which opens
        // InheritanceDowngradeFirstActivity without waiting for a result.
        if (locationType == "g") {
            removeInheritanceButton.visibility = View.VISIBLE
            removeInheritanceButton.setOnClickListener {
                horizStartActivity(
                    AnkoInternals.createIntent(this, InheritanceDowngradeFirstActivity::class.java, arrayOf())
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // todo threading?
        Dispatcher.instance?.appState?.deviceGroupForId(deviceGroupId)?.deviceGroupPermissions?.let { permissions ->
            val uniquePerms = mutableListOf<DeviceGroup.Permission>()
            val seenUsers = mutableSetOf<String>()
            // Keeps the first permission for each signing user id and drops later ones. For users
            // A, B, A the list ends up holding A (first entry) and B.
            permissions.forEach { perm ->
                val seen = perm.signingUserId !in seenUsers
                seenUsers += perm.signingUserId
                if (seen) {
                    uniquePerms += perm
                }
            }
            // The preselected row is the signing user of the passed permission, or else the
            // current user; appState.user!! throws if no user is set.
            adapter = AssignKeyManagerAdapter(
                uniquePerms,
                delegate = this,
                currentUser = appState.user!!,
                currentSelectedUser = deviceGroupPermission?.signingUser
                    ?: appState.user
            )
            recyclerView.adapter = adapter
        } ?: run {
            logger.error("could not get perms for $deviceGroupId")
        }
    }

    /**
     * With assignOnly set, the choice is written directly to the repository; otherwise the user is
     * routed to a linking screen that finishes the work.
     */
    private fun onTeamMemberSelected(selectedUser: BaseUser) {
        if (assignOnly) {
            // Runs on an IO thread behind a progress dialog; errors are logged and handed to
            // commonErrorHandler on the main thread.
            withIOProgressDialog(R.string.assigning_ellipse) {
                try {
                    if (deviceGroupPermission == null) {
                        // new, can create
                        repository.postAssignKeyManager(
                            deviceGroupId = deviceGroupId,
                            signingUserId = selectedUser.id,
                            locationType = locationType,
                            canCreateTxs = null
                        )
                    } else if (appState.user?.id == selectedUser.id) {
                        // me, can update because already exists
                        deviceGroupPermission?.id?.let {
                            repository.updateDeviceGroupPermission(it, locationType)
                        } ?: run {
                            logger.error("deviceGroupPermission was null")
                        }
                    } else {
                        // other, cannot update because the thing belongs to them, delete and create
                        deviceGroupPermission?.id?.let {
                            repository.deleteKeyManager(it)
                        } ?: run {
                            logger.error("deviceGroupPermission was null")
                        }
                        // Runs even when the delete above was skipped because the permission id
                        // was null.
                        repository.postAssignKeyManager(
                            deviceGroupId = deviceGroupId,
                            signingUserId = selectedUser.id,
                            locationType = locationType,
                            canCreateTxs = null
                        )
                    }

                    // Refreshes device groups synchronously before finishing, so the screen that
                    // receives OK sees the new assignment.
                    Dispatcher.instance?.dispatchSync(
                        UpdateDeviceGroupsAction()
                    )

                    finishWithOK()
                } catch (e: Exception) {
                    logger.error(e.safeMessage, e)
                    main {
                        commonErrorHandler(e)
                    }
                }
            }
        } else {
            // There are three routes: self goes to the device chooser with no other user, another
            // user on "g" goes to the inheritance key info screen by email, and any other user
            // goes to the chooser with an id-to-email pair.
            if (selectedUser.id == appState.user?.id) {
                horizStartActivityForResult(
                    LinkNewDeviceChooserActivity.intent(
                        this,
                        deviceGroupId,
                        locationType,
                        false,
                        null
                    ),
                    REQUEST_CODE_LINK_NEW_INTRO
                )
            } else {
                if (locationType == "g") {
                    horizStartActivityForResult(
                        LinkInheritanceKeyInfoActivity.intent(this, selectedUser.email),
                        REQUEST_CODE_LINK_NEW_INTRO
                    )
                } else {
                    horizStartActivityForResult(
                        LinkNewDeviceChooserActivity.intent(
                            this, deviceGroupId, locationType,
                            false,
                            selectedUser.id to selectedUser.email
                        ),
                        REQUEST_CODE_LINK_NEW_INTRO
                    )
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any return from a linking screen finishes with OK, whatever its resultCode.
        if (requestCode == REQUEST_CODE_LINK_NEW_INTRO) {
            finishWithOK()
        } else if (requestCode == REQUEST_CODE_DEFAULT && resultCode == Activity.RESULT_OK) {
            // The add-manager screen returns the chosen user as JSON under "user_json", which then
            // follows the same path as Save.
            safeLet(data?.getStringExtra("user_json")) {
                val user = parser.deserialize(it, BaseUser::class) as BaseUser
                onTeamMemberSelected(user)
            } ?: run {
                logger.error("could not get user_json from data intent")
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Adapter callback; REQUEST_CODE_DEFAULT sends its result to the user_json branch of
     * onActivityResult.
     */
    override fun onAddKeyManager() {
        horizStartActivityForResult(
            AddKeyManagerActivity.intent(this, deviceGroupId),
            REQUEST_CODE_DEFAULT
        )
    }
}
