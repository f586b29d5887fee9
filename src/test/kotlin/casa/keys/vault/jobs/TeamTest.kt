/*
 * Drives the key-manager, inheritance and co-signing screens against the in-test server. After
 * each step the tests check the server's device-group records and the app state that
 * KeysetGroupsUpdatedAction refreshes from it. Links the server mails are opened with plain URL
 * calls, standing in for the user acting in a browser. Repository requests report through
 * callbacks that set a flag or raise a counter, and the test waits on that value before the next
 * step. Screens are chained by following the activity each one starts.
 */
package casa.keys.vault.jobs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import casa.keys.vault.DeviceType
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.activity.AddInheritanceKeyManagerActivity
import casa.keys.vault.activity.AddKeyManagerActivity
import casa.keys.vault.activity.AssignKeyManagerActivity
import casa.keys.vault.activity.ConnectHWKeyActivity
import casa.keys.vault.activity.ConnectHWKeySuccessActivity
import casa.keys.vault.activity.LinkInheritanceKeyInfoActivity
import casa.keys.vault.activity.EditTeamMemberActivity
import casa.keys.vault.activity.PickHWTeamMemberActivity
import casa.keys.vault.activity.TransactionSignaturesStatusActivity
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.logic.PickHWTeamMemberLogic
import casa.keys.vault.logic.TransactionSignaturesLogic.DisplayModel
import casa.keys.vault.logic.TransactionSignaturesLogic.SigState
import casa.keys.vault.redux.impl.action.AirGapXPubFoundAction
import casa.keys.vault.redux.impl.action.CreateTransactionAction
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.impl.action.KeysetGroupsUpdatedAction
import casa.keys.vault.redux.impl.action.LoginAction
import casa.keys.vault.redux.impl.action.SetupMobileKeyAction
import casa.keys.vault.redux.impl.action.UpdateInheritanceStatusAction
import casa.keys.vault.redux.impl.action.UpdateTransactionAction
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import org.bitcoinj.core.LegacyAddress
import org.bitcoinj.params.MainNetParams
import org.json.JSONObject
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
        // Saving true first shows that, before any application exists, the status action resets
        // the flag to false.
        supplied<Repository>().save("has_completed_inheritance_application", true)
        succeeded(UpdateInheritanceStatusAction())
        assertEquals(false, supplied<Repository>().getBoolean("has_completed_inheritance_application"))

        val form = launch<AddInheritanceKeyManagerActivity>()
        form.findViewById<EditText>(R.id.input_name).setText("Heir")
        form.findViewById<EditText>(R.id.input_email).setText(heir)
        form.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        // The next screen starts only after the submit has been handled, so the test waits for a
        // started activity before following it.
        settle { shadowOf(form).peekNextStartedActivity() != null }
        val info = follow<LinkInheritanceKeyInfoActivity>(form)
        // The server's expected locations are now a through e plus g, so the sixth key went to g,
        // and the heir's single permission sits on that location.
        assertEquals(listOf("a", "b", "c", "d", "e", "g"), serverGroup(keyset).expected.sorted())
        assertEquals(heir to "g", serverGroup(keyset).permissions.single().let { it.signer.email to it.locationType })
        info.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        follow<ConnectHWKeyActivity>(info)

        // Once the key step is reached, the status action turns the flag true, so the application
        // counts as completed.
        succeeded(UpdateInheritanceStatusAction())
        assertEquals(true, supplied<Repository>().getBoolean("has_completed_inheritance_application"))
    }

    @Test
    fun waitingScreenOpensTheSuccessScreenOnceTheKeyIsConnectedAndCloses() {
        val keyset = multisigKeyset()
        val email = state.user!!.email
        // The waiting screen is opened for location f, and the server mails the current user a
        // link for connecting the key.
        val waiting = launch<ConnectHWKeyActivity>(ConnectHWKeyActivity.intent(context, keyset, "f", "keystone", email))
        settle { server.outbox.any { it.to == email && it.subject == "Connect your hardware wallet" } }
        // the portal's part, as the browser does it: the key's xpub posted to the mailed link
        val post = URL(server.outbox.last { it.to == email }.link).openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.outputStream.use { it.write(JSONObject().put("xpub", xpubQr(9).second).toString().toByteArray()) }
        // A 200 answer means the server accepted the xpub; the app learns of it only through the
        // groups refresh below.
        assertEquals(200, post.responseCode)
        succeeded(KeysetGroupsUpdatedAction())
        settle { shadowOf(waiting).peekNextStartedActivity() != null }
        follow<ConnectHWKeySuccessActivity>(waiting)
        // Opening the success screen also finishes the waiting screen.
        assertTrue(waiting.isFinishing)
    }

    @Test
    fun ownerAssignsHerselfToAKeyAndMovesIt() {
        val keyset = multisigKeyset("Key Shield", "diamond")
        // "You" is the row selected at first.
        fun assign(location: String, permission: DeviceGroup.Permission?) =
            launch<AssignKeyManagerActivity>(AssignKeyManagerActivity.intent(context, keyset, location, true, permission)).let {
                // Submits with the preselected row, then waits for the screen to finish before the
                // server is read.
                it.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
                settle { it.isFinishing }
            }
        assign("b", null)
        // single fails unless the server holds exactly one permission after the first assignment.
        val own = serverGroup(keyset).permissions.single()
        assertEquals(state.user!!.id to "b", own.signer.id to own.locationType)

        // The app must hold the new permission before it can be passed back in, so the test waits
        // for the refreshed state.
        settle { state.deviceGroupFromId(keyset)!!.deviceGroupPermissions.orEmpty().isNotEmpty() }
        assign("c", state.deviceGroupFromId(keyset)!!.deviceGroupPermissions!!.single())
        // own is the object read from the server before the move, so its new location shows that
        // the move changed that same permission.
        assertEquals("c", own.locationType)
    }

    @Test
    fun keyManagerIsAddedOnceAndDeleted() {
        val manager = loggedIn()
        val groupId = withMobileKey()
        // add fills only the email field and submits, returning the screen so callers can wait on
        // it and read its result.
        fun add(): AddKeyManagerActivity = launch<AddKeyManagerActivity>(AddKeyManagerActivity.intent(context, groupId)).apply {
            findViewById<EditText>(R.id.input_email).setText(manager)
            findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        }
        val first = add()
        settle { first.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(first).resultCode)
        // The first add leaves exactly one permission, with the manager as its signer.
        val permission = state.deviceGroupFromId(groupId)!!.deviceGroupPermissions!!.single()
        assertEquals(manager, permission.signingUser?.email)

        val again = add()
        // Adding the same email again is refused with the already-added dialog.
        settle { dialogText() == again.getString(R.string.team_member_already_added) }

        // The edit screen gets the permission read from state; its primary button asks for
        // confirmation, and once confirmed the screen finishes and the group has no permissions
        // left.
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
        // The failure callback rethrows, so a failed invitation request surfaces its own error
        // instead of a timeout.
        supplied<Repository>().postCreateKeyManager(groupId, manager, { invited = true }, { throw it })
        settle { invited }

        // Signed in as the manager before accepting, the refreshed state must not contain the
        // team's wallet group.
        succeeded(LoginAction(manager, PASSWORD, false, null, null))
        succeeded(KeysetGroupsUpdatedAction())
        assertTrue(state.walletGroups.orEmpty().none { it.id == walletGroupId })

        URL(server.outbox.last { it.to == manager }.link).readText()  // the invitation, opened in a browser
        // Once the invitation link has been opened, the next refresh brings the wallet group into
        // the manager's state.
        succeeded(KeysetGroupsUpdatedAction())
        settle { state.walletGroups.orEmpty().any { it.id == walletGroupId } }
    }

    @Test
    fun askedKeyManagerIsARequestNotASignature() {
        val manager = loggedIn()
        val keyset = multisigKeyset()
        // The mobile key and an air-gapped xpub at f come first; f is the location the manager is
        // assigned below.
        succeeded(SetupMobileKeyAction(keyset))
        succeeded(AirGapXPubFoundAction(keyset, "f", xpubQr(5).first, DeviceType.Keystone))
        val managerId = server.users.values.single { it.email == manager }.id
        // done counts finished requests, so each wait confirms one more step: 1 after the
        // invitation, 2 after the assignment.
        var done = 0
        supplied<Repository>().postCreateKeyManager(keyset, manager, { done++ }, { throw it })
        settle { done == 1 }
        URL(server.outbox.last { it.to == manager }.link).readText()  // the invitation, accepted
        supplied<Repository>().postAssignKeyManager(keyset, managerId, "f", null, { done++ }, { throw it })
        settle { done == 2 }
        succeeded(KeysetGroupsUpdatedAction())
        settle { state.walletAccounts?.any { it.walletGroup?.deviceGroupId == keyset } == true }
        val account = state.walletAccounts!!.single { it.walletGroup?.deviceGroupId == keyset }
        server.ledger.credit(onServer(account.id), 100_000)
        // A script-hash address built from a fixed 20-byte hash gives a valid main-network payee.
        val payee = LegacyAddress.fromScriptHash(MainNetParams.get(), ByteArray(20) { 1 }).toBase58()
        val tx = succeeded(CreateTransactionAction(account.id, BigInteger.valueOf(30_000), payee, null, null, null, Bitcoin)).tx!!

        val pick = launch<PickHWTeamMemberActivity>(PickHWTeamMemberActivity.intent(context, keyset, tx))
        val members = pick.findViewById<RecyclerView>(casa.keymaster.R.id.recycler_view)
        // Rows are matched by the display model kept in each view's tag, and the wait covers the
        // list filling in asynchronously.
        settle { members.children.any { (it.tag as? PickHWTeamMemberLogic.DisplayModel)?.user?.id == managerId } }
        members.children.single { (it.tag as? PickHWTeamMemberLogic.DisplayModel)?.user?.id == managerId }.performClick()
        pick.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        settle { dialogText(R.id.title) == pick.getString(R.string.request_sent) }
        // On the server the manager's entry is marked requested, which is not a signature.
        assertEquals(managerId, server.ledger.txs.getValue(tx.id).sigs.single { it.requested }.signingUserId)

        succeeded(UpdateTransactionAction(tx.id))
        val status = launch<TransactionSignaturesStatusActivity>(TransactionSignaturesStatusActivity.intent(
            context, "BTC", tx.id, account.keyPathAccount, account.keys!!.single { it.locationType == "a" }.id, keyset))
        val rows = status.findViewById<ViewGroup>(R.id.vg_signatures)
        settle { rows.childCount > 0 }
        // A request leaves location f NotPresent, so the title still asks for two more signatures
        // and the continue button stays hidden.
        assertEquals(SigState.NotPresent, rows.children.map { it.tag as DisplayModel }.single { it.locationType == "f" }.sigState)
        assertEquals(status.getString(R.string.need_two_more_sigs), status.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(View.GONE, status.findViewById<View>(casa.keymaster.R.id.btn_continue).visibility)
    }
}
