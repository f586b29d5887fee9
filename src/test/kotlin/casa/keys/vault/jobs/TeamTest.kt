package casa.keys.vault.jobs

import android.app.Activity
import android.view.View
import android.widget.EditText
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.activity.AddKeyManagerActivity
import casa.keys.vault.activity.EditTeamMemberActivity
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.redux.impl.action.LoginAction
import casa.keys.vault.redux.impl.action.UpdateInheritanceStatusAction
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** H: inheritance status, key managers, co-signing wallets. */
class TeamTest : JobTest() {
    @Test
    fun inheritanceStatusIsReadFromTheServer() {
        loggedIn()
        supplied<Repository>().save("has_completed_inheritance_application", true)
        succeeded(UpdateInheritanceStatusAction())
        assertEquals(false, supplied<Repository>().getBoolean("has_completed_inheritance_application"))
    }

    @Test
    fun keyManagerIsAddedOnceAndDeleted() {
        val manager = loggedIn()
        val groupId = withMobileKey()
        fun add(): AddKeyManagerActivity = launch<AddKeyManagerActivity>(AddKeyManagerActivity.intent(context, groupId)).apply {
            findViewById<EditText>(R.id.input_email).setText(manager)
            findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        }
        val first = add()
        settle { first.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(first).resultCode)
        val permission = state.deviceGroupFromId(groupId)!!.deviceGroupPermissions!!.single()
        assertEquals(manager, permission.signingUser?.email)

        val again = add()
        settle { dialogText() == again.getString(R.string.team_member_already_added) }

        val edit = launch<EditTeamMemberActivity>(EditTeamMemberActivity.intent(again, listOf(permission)))
        edit.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive_btn).performClick()
        settle { edit.isFinishing }
        settle { state.deviceGroupFromId(groupId)!!.deviceGroupPermissions.isNullOrEmpty() }
    }

    @Test
    fun keyManagerSeesTheTeamWalletOnlyOnceAccepted() {
        val manager = loggedIn()
        val groupId = withMobileKey()
        val walletGroupId = walletGroupId(groupId)
        var invited = false
        supplied<Repository>().postCreateKeyManager(groupId, manager, { invited = true }, { throw it })
        settle { invited }

        succeeded(LoginAction(manager, PASSWORD, false, null, null))
        succeeded(KeysetGroupsUpdatedAction())
        assertTrue(state.walletGroups.orEmpty().none { it.id == walletGroupId })

        URL(server.outbox.last { it.to == manager }.link).readText()  // the invitation, opened in a browser
        succeeded(KeysetGroupsUpdatedAction())
        settle { state.walletGroups.orEmpty().any { it.id == walletGroupId } }
    }
}
