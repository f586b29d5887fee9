/*
 * Shows the key managers of one device group and lets the user rename the group or open a member.
 * onResume calls updateUI, which loads TeamSigningLogic.status off the main thread, keeps it in
 * displayModel and fills the name view and an EditTeamMemberAdapter. The adapter calls back into
 * onTeamMemberSelected and onAddKeyManager to open the member or add screens. Tapping the name row
 * opens EditKeyShieldNameActivity for a result. onActivityResult then hands the returned name to
 * updateName, which saves it, dispatches KeysetGroupsUpdatedAction and reloads.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import casa.keys.vault.AppState
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.adapter.EditTeamMemberAdapter
import casa.keys.vault.safeMessage
import casa.keys.vault.logic.TeamSigningLogic
import casa.keys.vault.putDeviceGroupDisplayLabel
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import javax.inject.Inject

class EditKeyManagersActivity : BaseActivity(), EditTeamMemberAdapter.Delegate {
    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var appState: AppState

    @Inject
    lateinit var teamSigningLogic: TeamSigningLogic

    val recyclerView: RecyclerView by lazy { find<RecyclerView>(casa.keymaster.R.id.recycler_view) }

    /**
     * Stays null until the first updateUI load finishes, and the name-row click reads it.
     */
    var displayModel: TeamSigningLogic.DisplayModel? = null

    /**
     * The activity must be started through intent(), because a missing extra makes this cast fail
     * on first access.
     */
    val deviceGroupId : String by lazy { intent.extras?.get(DEVICE_GROUP_ID_KEY) as String }

    companion object {

        private const val DEVICE_GROUP_ID_KEY = "device_group_id"

        val logger: Logger = LoggerFactory.getLogger(EditKeyManagersActivity::class.java)

        fun intent(context: Context, deviceGroupId: String): Intent {
            return context.intentFor<EditKeyManagersActivity>(
                DEVICE_GROUP_ID_KEY to deviceGroupId
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_key_managers)

        inject(this)
        setupActionBarArrowOnlyNoTitle()

        recyclerView.layoutManager = LinearLayoutManager(this)

        onClick(R.id.vg_name_container) {
            // If nothing has loaded yet and the user's display name is "Ana", the editor opens
            // with "Ana's Key Shield". With no user either, it opens with an empty string.
            val name = displayModel?.teamName ?: appState.user?.displayName?.let { "$it's Key Shield" } ?: ""
            startActivityForResult(EditKeyShieldNameActivity.intent(this, name), requestCodeEditName)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means edits made in the member or add screens show up on
        // return.
        updateUI()
    }

    fun updateUI() {
        val di = showProgress(this, getString(R.string.updating_ellipse))
        coroutineScope.launch(Dispatchers.IO) {
            val displayModel = teamSigningLogic.status(deviceGroupId)
            this@EditKeyManagersActivity.displayModel = displayModel
            // This inner launch leaves out Dispatchers.IO, so the view updates run on
            // coroutineScope's own dispatcher rather than the IO pool.
            coroutineScope.launch {
                find<TextView>(R.id.tv_team_name).text = displayModel.teamName
                recyclerView.adapter = EditTeamMemberAdapter(displayModel.teamMembers, this@EditKeyManagersActivity)
                di.dismiss()
            }
        }
    }

    override fun onTeamMemberSelected(userId: String) {
        val perms = teamSigningLogic.permissionsForUser(userId)
        // With no permissions for the user, the tap is only logged and no screen opens.
        if (perms != null) {
            horizStartActivity(EditTeamMemberActivity.intent(this, perms))
        } else {
            logger.error("could not get perms for $userId")
        }
    }

    override fun onAddKeyManager() {
        startActivity(AddKeyManagerActivity.intent(this, deviceGroupId))
    }

    private fun updateName(newName: String) {
        val di = showProgress(this, getString(R.string.updating_ellipse))
        coroutineScope.launch(Dispatchers.IO) {
            try {
                repository.putDeviceGroupDisplayLabel(
                    deviceGroupId,
                    newName
                )
                // Dispatcher.instance is nullable, so the action is skipped when no dispatcher
                // exists.
                Dispatcher.instance?.dispatch(KeysetGroupsUpdatedAction())

                coroutineScope.launch {
                    di.dismiss()
                    // Reloading here makes the saved label appear, since the name view is only set
                    // from the loaded display model.
                    updateUI()
                }
            } catch (ex: Exception) {
                logger.error(ex.safeMessage, ex)
                // The progress dialog is dismissed before the error is shown, on both the success
                // and the failure path.
                coroutineScope.launch {
                    di.dismiss()
                    commonErrorHandler(ex)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            requestCodeEditName -> {
                // A cancelled editor, missing data or a missing "name" extra leaves the label
                // unchanged.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val newName = data.getStringExtra("name")
                    if (newName != null) {
                        updateName(newName)
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }

    }

}

/**
 * The request code ties the name editor's result back to the branch in onActivityResult.
 */
private const val requestCodeEditName = 1024
