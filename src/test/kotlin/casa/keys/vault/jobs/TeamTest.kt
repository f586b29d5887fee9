package casa.keys.vault.jobs

import android.app.Activity
import android.view.View
import android.widget.EditText
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.activity.AddInheritanceKeyManagerActivity
import casa.keys.vault.activity.AddKeyManagerActivity
import casa.keys.vault.activity.AssignKeyManagerActivity
import casa.keys.vault.activity.ConnectHWKeyActivity
import casa.keys.vault.activity.LinkInheritanceKeyInfoActivity
import casa.keys.vault.activity.EditTeamMemberActivity
import casa.keys.vault.model.DeviceGroup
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
class TeamTest : KeysetJobTest() {
    @Test
    fun inheritanceFormAssignsTheSixthKeyAndTheApplicationIsKept() {
        val heir = loggedIn()
        val keyset = multisigKeyset("Key Shield", "diamond")
        supplied<Repository>().save("has_completed_inheritance_application", true)
        succeeded(UpdateInheritanceStatusAction())
        assertEquals(false, supplied<Repository>().getBoolean("has_completed_inheritance_application"))

        val form = launch<AddInheritanceKeyManagerActivity>()
        form.findViewById<EditText>(R.id.input_name).setText("Heir")
        form.findViewById<EditText>(R.id.input_email).setText(heir)
        form.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        settle { shadowOf(form).peekNextStartedActivity() != null }
        val info = follow<LinkInheritanceKeyInfoActivity>(form)
        assertEquals(listOf("a", "b", "c", "d", "e", "g"), serverGroup(keyset).expected.sorted())
        assertEquals(heir to "g", serverGroup(keyset).permissions.single().let { it.signer.email to it.locationType })
        info.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        follow<ConnectHWKeyActivity>(info)

        succeeded(UpdateInheritanceStatusAction())
        assertEquals(true, supplied<Repository>().getBoolean("has_completed_inheritance_application"))
    }

    @Test
    fun ownerAssignsHerselfToAKeyAndMovesIt() {
        val keyset = multisigKeyset("Key Shield", "diamond")
        // "You" is the row selected at first.
        fun assign(location: String, permission: DeviceGroup.Permission?) =
            launch<AssignKeyManagerActivity>(AssignKeyManagerActivity.intent(context, keyset, location, true, permission)).let {
                it.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
                settle { it.isFinishing }
            }
        assign("b", null)
        val own = serverGroup(keyset).permissions.single()
        assertEquals(state.user!!.id to "b", own.signer.id to own.locationType)

        settle { state.deviceGroupFromId(keyset)!!.deviceGroupPermissions.orEmpty().isNotEmpty() }
        assign("c", state.deviceGroupFromId(keyset)!!.deviceGroupPermissions!!.single())
        assertEquals("c", own.locationType)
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
