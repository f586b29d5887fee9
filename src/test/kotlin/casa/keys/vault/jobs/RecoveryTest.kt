/*
 * Exercises health checks, security questions, the recovery photo, recovery data resets, recovery
 * requests to the "e" key, and moving coins after a key is replaced. Where only the outcome
 * matters, the tests dispatch actions directly. Where a screen starts the work, they drive the
 * real activities, chaining them with launch, follow and shadowed activity results. The fake
 * server's ledger is the reference: signatures, requests, questions and balances are read from it
 * once settle has polled until the asynchronous work lands. Several tests rely on answerQuestions
 * storing the three security answers that the answers map holds, keyed by question.
 */
package casa.keys.vault.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.children
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.activity.DeviceStatusActivity
import casa.keys.vault.activity.InitiateRecoveryActivity
import casa.keys.vault.activity.PhotoVerificationSetupInfoActivity
import casa.keys.vault.activity.SecurityChallengeActivity
import casa.keys.vault.activity.SecurityChallengeRejectedActivity
import casa.keys.vault.activity.SecurityChallengeSuccessActivity
import casa.keys.vault.activity.SelfieCameraCaptureActivity
import casa.keys.vault.activity.TransactionSignaturesStatusActivity
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.logic.TransactionSignaturesLogic.DisplayModel
import casa.keys.vault.logic.TransactionSignaturesLogic.SigState
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.RecoveryHealthCheck
import casa.keys.vault.model.SecurityQA
import casa.keys.vault.model.User
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.impl.action.CreateRecoveryDataResetAction
import casa.keys.vault.redux.impl.action.CreateTransactionAction
import casa.keys.vault.redux.impl.action.DeleteRecoveryDataResetAction
import casa.keys.vault.redux.impl.action.InternetConnectionStateAction
import casa.keys.vault.redux.impl.action.LoginAction
import casa.keys.vault.redux.impl.action.LogoutAction
import casa.keys.vault.redux.impl.action.MobileKeyHealthCheckAction
import casa.keys.vault.redux.impl.action.MobileSignRecoveryDataResetAction
import casa.keys.vault.redux.impl.action.RecoveryQuestionsHealthCheckAction
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.util.keysetComposite
import java.math.BigInteger
import org.bitcoinj.core.LegacyAddress
import org.bitcoinj.params.MainNetParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Area F: health checks and recovery information. */
class RecoveryTest : KeysetJobTest() {
    /**
     * Keeps only ledger signatures of kind "health" that belong to the logged-in user, so
     * transaction signatures and other users' entries on the shared ledger never satisfy the
     * checks.
     */
    private fun healthChecks() = server.ledger.sigs.values.filter { it.kind == "health" && it.user.id == state.user!!.id }

    @Test
    fun mobileKeyHealthCheckIsSignedFromItsStatusScreen() {
        payAccount()
        val status = launch<DeviceStatusActivity>(DeviceStatusActivity.intent(context, "a", phoneGroupId, true))
        // The button becomes visible only after the screen has loaded the device, so the click
        // waits for that.
        settle { status.findViewById<View>(R.id.btn_perform_hc)?.visibility == View.VISIBLE }
        status.findViewById<View>(R.id.btn_perform_hc).performClick()
        // The condition holds only when exactly one health request exists and that request is
        // signed; a second request keeps it false.
        settle { healthChecks().singleOrNull()?.signedData != null }
    }

    @Test
    fun offlineHealthCheckIsVerifiedOnTheDeviceAlone() {
        payAccount()
        // With the connection marked as lost, the check must still succeed and yet leave no health
        // request on the server.
        succeeded(InternetConnectionStateAction(false))
        succeeded(MobileKeyHealthCheckAction(phoneGroupId))
        assertTrue(healthChecks().isEmpty())
    }

    @Test
    fun securityQuestionsAreSavedAndCheckedOnTheChallengeScreen() {
        payAccount()
        answerQuestions()
        val user = server.users.getValue(state.user!!.id)
        // The server must hold three questions, which matches the three rows the challenge screen
        // shows later.
        settle { server.ledger.questions(user).size == 3 }

        val challenge = launch<SecurityChallengeActivity>(SecurityChallengeActivity.intent(context))
        val rows = challenge.findViewById<LinearLayout>(R.id.vg_security_question_container)
        settle { rows.childCount == 3 }
        // Each row's tag carries its SecurityQA, and its question looks up the stored answer, so
        // the rows may come in any order.
        rows.children.forEach { it.findViewById<EditText>(R.id.input_answer).setText(answers[(it.tag as SecurityQA).question]) }
        challenge.findViewById<View>(R.id.btn_submit).performClick()
        settle { dialogText(R.id.title) == challenge.getString(R.string.recovery_health_check_success_title) }
    }

    @Test
    fun aWrongRecoveryAnswerFailsTheCheck() {
        payAccount()
        answerQuestions()
        settle { state.user?.hasRecoveryQuestions == true }
        // Only the answer to "First pet?" is replaced and the other two stay right, so that one
        // wrong answer alone must make the status FAILURE.
        val wrong = answers.map { (q, a) -> SecurityQA(q, if (q == "First pet?") "Max" else a) }
        assertEquals(RecoveryHealthCheck.Status.FAILURE, succeeded(RecoveryQuestionsHealthCheckAction(wrong)).recoveryHealthCheck!!.statusEnum)
    }

    @Test
    fun recoveryPhotoIsTakenAndUploaded() {
        payAccount()
        // DeviceCamera.install sets up the camera that the capture screen binds to, and
        // DeviceCamera.bound below waits for that binding.
        DeviceCamera.install(context)
        val setup = launch<PhotoVerificationSetupInfoActivity>()
        setup.findViewById<View>(casa.keymaster.R.id.btn_continue).performClick()
        // The request is peeked, not taken, so follow can still start the camera screen from it,
        // and its intent is kept for delivering the result.
        val request = shadowOf(setup).peekNextStartedActivityForResult()
        val camera = follow<SelfieCameraCaptureActivity>(setup)
        settle { DeviceCamera.bound(camera) }
        // The capture screen's answer is supplied by hand: RESULT_OK with the photo's file path
        // under "picture_file_path".
        shadowOf(setup).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("picture_file_path", DeviceCamera.photo().path))
        settle { state.user!!.hasRecoveryPhoto == true }
    }

    @Test
    fun recoveryDataResetIsRequestedSignedByTheMobileKeyAndCancelled() {
        val keyset = multisigAccount().walletGroup!!.deviceGroupId
        succeeded(CreateRecoveryDataResetAction(keyset))
        // A new reset lists two signatures; after MobileSignRecoveryDataResetAction, exactly one
        // of them carries signed data.
        assertEquals(2, state.recoveryDataResets.single().signatures.size)
        succeeded(MobileSignRecoveryDataResetAction(keyset))
        assertEquals(1, state.recoveryDataResets.single().signatures.count { it.signedData != null })

        succeeded(DeleteRecoveryDataResetAction(keyset))
        assertTrue(state.recoveryDataResets.isEmpty())
    }

    /** A send from [account], which has coins, waiting for its signatures. */
    private fun sendToSign(account: WalletAccount): CasaTx.Transaction {
        // The credit of 100,000 covers the 30,000 send plus its fee.
        server.ledger.credit(onServer(account.id), 100_000)
        // A fixed mainnet P2SH address built from a constant 20-byte hash, so the payee never
        // depends on the test's own keys.
        val payee = LegacyAddress.fromScriptHash(MainNetParams.get(), ByteArray(20) { 1 }).toBase58()
        return succeeded(CreateTransactionAction(account.id, BigInteger.valueOf(30_000), payee, null, null, null, Bitcoin)).tx!!
    }

    @Test
    fun vendorKeyIsAskedToSignAfterTheSecurityChallenge() {
        val account = multisigAccount()
        answerQuestions()
        val tx = sendToSign(account)
        val initiate = launch<InitiateRecoveryActivity>(InitiateRecoveryActivity.intent(context, tx.id, User.Tier.Gold))
        initiate.findViewById<View>(R.id.btn_continue).performClick()
        // Continue starts the challenge asynchronously, so the test waits for the started activity
        // before following it.
        settle { shadowOf(initiate).peekNextStartedActivity() != null }
        val challenge = follow<SecurityChallengeActivity>(initiate)
        val rows = challenge.findViewById<LinearLayout>(R.id.vg_security_question_container)
        settle { rows.childCount == 3 }
        // The "e" signature is fetched once from the ledger, and its recoveryRequests list is then
        // watched as the challenge is answered.
        val vendorSig = server.ledger.txs.getValue(tx.id).sigs.single { it.key?.locationType == "e" }

        // Wrong answers in all three rows and one submit must record exactly one request, in the
        // state "rejected".
        rows.children.forEach { it.findViewById<EditText>(R.id.input_answer).setText("not it") }
        challenge.findViewById<View>(R.id.btn_submit).performClick()
        settle { vendorSig.recoveryRequests.size == 1 }
        assertEquals("rejected", vendorSig.recoveryRequests[0].getString("state"))

        // Submitting again with the right answers adds a second request, and the screen then
        // starts the success screen.
        rows.children.forEach { it.findViewById<EditText>(R.id.input_answer).setText(answers[(it.tag as SecurityQA).question]) }
        challenge.findViewById<View>(R.id.btn_submit).performClick()
        settle { shadowOf(challenge).peekNextStartedActivity() != null }
        follow<SecurityChallengeSuccessActivity>(challenge)
        assertEquals(listOf("pending", "rejected"), vendorSig.recoveryRequests.map { it.getString("state") })  // the newest first, as the app reads

        val status = launch<TransactionSignaturesStatusActivity>(TransactionSignaturesStatusActivity.intent(
            context, "BTC", tx.id, account.keyPathAccount, null, account.walletGroup!!.deviceGroupId))
        // This is a lambda, so each call searches the signature rows afresh after the screen has
        // rebuilt them.
        val vendorRow = { status.findViewById<ViewGroup>(R.id.vg_signatures).children.find { (it.tag as? DisplayModel)?.locationType == "e" } }
        // The wait accepts either InProgress or Rejected as the row's state, but the assertion
        // below pins the subheader to the pending text.
        settle { (vendorRow()?.tag as? DisplayModel)?.sigState.let { it == SigState.InProgress || it == SigState.Rejected } }
        assertEquals(status.getString(R.string.pending_titlecase), vendorRow()!!.findViewById<TextView>(R.id.subheader).text.toString())
    }

    @Test
    fun vendorKeyIsAskedAgainAfterARejectedChallenge() {
        val account = multisigAccount()
        answerQuestions()
        val tx = sendToSign(account)
        val status = launch<TransactionSignaturesStatusActivity>(TransactionSignaturesStatusActivity.intent(context, "BTC", tx.id,
            account.keyPathAccount, account.keys!!.single { it.locationType == "a" }.id, account.walletGroup!!.deviceGroupId))
        val vendorSig = server.ledger.txs.getValue(tx.id).sigs.single { it.key?.locationType == "e" }
        /** The vendor key's row, its request and the security challenge, answered [attempts] times with [answer]; returns the request screen. */
        fun challenge(attempts: Int, answer: (String) -> String): Pair<InitiateRecoveryActivity, SecurityChallengeActivity> {
            val rows = status.findViewById<ViewGroup>(R.id.vg_signatures)
            // The "e" row must show NotPresent before it is clicked; after a withdrawn request,
            // this is how the test knows the screen has caught up.
            settle { rows.children.any { (it.tag as? DisplayModel)?.let { m -> m.locationType == "e" && m.sigState == SigState.NotPresent } == true } }
            rows.children.single { (it.tag as DisplayModel).locationType == "e" }.performClick()
            val initiate = follow<InitiateRecoveryActivity>(status)
            initiate.findViewById<View>(R.id.btn_continue).performClick()
            settle { shadowOf(initiate).peekNextStartedActivity() != null }
            val challenge = follow<SecurityChallengeActivity>(initiate)
            val questions = challenge.findViewById<LinearLayout>(R.id.vg_security_question_container)
            settle { questions.childCount == 3 }
            questions.children.forEach { it.findViewById<EditText>(R.id.input_answer).setText(answer((it.tag as SecurityQA).question)) }
            // Each submit must add exactly one request: after submit n, counted from zero, the
            // list holds n + 1 entries, so three attempts on an empty list end with three.
            repeat(attempts) { n ->
                challenge.findViewById<View>(R.id.btn_submit).performClick()
                settle { vendorSig.recoveryRequests.size == n + 1 }
            }
            // After the last submit, the challenge screen starts its next screen, rejected or
            // success, and the caller follows it.
            settle { shadowOf(challenge).peekNextStartedActivity() != null }
            return initiate to challenge
        }

        // The third wrong answer rejects the challenge.
        val (rejected, failed) = challenge(3) { "not it" }
        follow<SecurityChallengeRejectedActivity>(failed)
        assertEquals(List(3) { "rejected" }, vendorSig.recoveryRequests.map { it.getString("state") })
        // The rejected challenge comes back cancelled: the status screen withdraws the request.
        shadowOf(status).receiveResult(rejected.intent, Activity.RESULT_CANCELED, null)
        settle { vendorSig.recoveryRequests.isEmpty() }

        // The second round starts from an empty request list, which the wait above guarantees, and
        // answers correctly on its single attempt, so its one request is the pending one.
        follow<SecurityChallengeSuccessActivity>(challenge(1) { answers.getValue(it) }.second)
        assertEquals("pending", vendorSig.recoveryRequests.single().getString("state"))
    }

    @Test
    fun coinsOfAReplacedKeysAccountAreTransferredToItsNewAccount() {
        val old = multisigAccount()
        answerQuestions()   // the vendor key's part of a Basic Multisig
        val keyset = old.walletGroup!!.deviceGroupId
        // The old account holds 100,000 before its "f" key is replaced, and the transfer must move
        // that amount.
        server.ledger.credit(onServer(old.id), 100_000)
        replaceHardwareKey(keyset)
        // Back later, after a log-out that cleared the cache: the old account is no longer in the app's state.
        val email = state.user!!.email!!
        succeeded(LogoutAction(forceClearCache = true))
        succeeded(LoginAction(email, PASSWORD, false, "4.0.1", null))
        // The keyset composite is null until it loads, hence the safe calls; after the fresh
        // login, the keyset must come back as TransferRequired.
        settle { Dispatcher.keysetComposite?.deviceGroupState(keyset)?.status == DeviceGroupStatus.UnRestricted.TransferRequired }

        val status = signTransferWithMobileKey(keyset)
        // Exactly one ledger send has a recoveryTo account, and that send is the transfer.
        val recovery = server.ledger.txs.values.single { it.recoveryTo != null }
        // Two of the transfer's signatures must carry signed data before status.broadcast is
        // called.
        settle { recovery.sigs.count { it.signedData != null } == 2 }

        status.broadcast()
        // The txId is read under the server's lock, so the broadcast counts only once the server
        // has written it in full.
        settle { synchronized(server) { recovery.txId != null } }
        assertEquals(0L, onServer(old.id).balance)
        // The new account receives all 100,000 minus the fee; with a fee of 1,500, for example, it
        // would hold 98,500.
        assertEquals(100_000L - recovery.fee, recovery.recoveryTo!!.balance)
        // Once the transfer has gone out, the keyset no longer reports TransferRequired.
        settle { Dispatcher.keysetComposite?.deviceGroupState(keyset)?.status != DeviceGroupStatus.UnRestricted.TransferRequired }
    }
}
