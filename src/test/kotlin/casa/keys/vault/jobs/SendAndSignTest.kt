package casa.keys.vault.jobs

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.TransactionSignaturesStatusActivity
import casa.keys.vault.activity.WalletSendConfirmationActivity
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.logic.TransactionSignaturesLogic.DisplayModel
import casa.keys.vault.redux.impl.action.BroadcastTxAction
import casa.keys.vault.redux.impl.action.CreateTransactionAction
import java.math.BigInteger
import java.util.UUID
import org.bitcoinj.core.LegacyAddress
import org.bitcoinj.params.MainNetParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Area C: build a send, sign it with the mobile key on the device, broadcast it. */
class SendAndSignTest : KeysetJobTest() {
    private val payee = LegacyAddress.fromScriptHash(MainNetParams.get(), ByteArray(20) { 1 }).toBase58()

    private fun send(accountId: String, sats: Long) =
        CreateTransactionAction(accountId, BigInteger.valueOf(sats), payee, null, null, "rent", Bitcoin)

    @Test
    fun phoneSendIsConfirmedSignedOnTheDeviceAndBroadcast() {
        val account = payAccount()
        server.ledger.credit(onServer(account.id), 100_000)
        val intent = WalletSendConfirmationActivity.intent(context, "BTC", BigInteger.valueOf(30_000), payee, phoneGroupId,
            account.walletGroupId, account.id, null, UUID.randomUUID().toString(), "rent")
        val confirm = launch<WalletSendConfirmationActivity>(intent)
        settle { confirm.viewPager.visibility == View.VISIBLE }
        confirm.viewPager.currentItem = 1   // the swipe that confirms
        val tx = server.ledger.txs.getValue(confirm.tx!!.id)
        settle { tx.txId != null }
        assertEquals(30_000L, tx.total)
        assertEquals(70_000L - tx.fee, onServer(account.id).balance)
        settle { shadowOf(confirm).peekNextStartedActivity() != null }
        follow<MainActivity>(confirm)
    }

    @Test
    fun mobileKeySignsOnTheStatusScreenAndTheSendIsBroadcast() {
        val account = payAccount()
        server.ledger.credit(onServer(account.id), 100_000)
        val tx = succeeded(send(account.id, 30_000)).tx!!
        val mobileKey = account.keys!!.single()
        val status = launch<TransactionSignaturesStatusActivity>(
            TransactionSignaturesStatusActivity.intent(context, "BTC", tx.id, account.keyPathAccount, mobileKey.id, phoneGroupId))
        val rows = status.findViewById<ViewGroup>(R.id.vg_signatures)
        settle { rows.children.any { (it.tag as? DisplayModel)?.locationType == "a" } }
        rows.children.single { (it.tag as DisplayModel).locationType == "a" }.performClick()
        val onServer = server.ledger.txs.getValue(tx.id)
        settle { onServer.sigs.single().signedData != null }

        succeeded(BroadcastTxAction(tx.id))
        assertTrue(onServer.txId != null)
        assertEquals(70_000L - onServer.fee, onServer(account.id).balance)
    }

    @Test
    fun sendAboveTheBalanceAndBroadcastBeforeSigningAreRefused() {
        val account = payAccount()
        server.ledger.credit(onServer(account.id), 50_000)
        assertTrue(dispatched(send(account.id, 50_000)).isFailure)
        assertTrue(server.ledger.txs.values.none { it.account.id == account.id && !it.isExternal })

        val tx = succeeded(send(account.id, 20_000)).tx!!
        assertTrue(dispatched(BroadcastTxAction(tx.id)).isFailure)
        assertNull(server.ledger.txs.getValue(tx.id).txId)
    }
}
