package casa.keys.vault.jobs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import casa.keys.vault.R
import casa.keys.vault.activity.CustomFeeActivity
import casa.keys.vault.activity.FeeAdjustmentActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.QrCaptureActivity
import casa.keys.vault.activity.TransactionSignaturesStatusActivity
import casa.keys.vault.activity.WalletSendConfirmationActivity
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.logic.TransactionSignaturesLogic.DisplayModel
import casa.keys.vault.redux.impl.action.BroadcastTxAction
import casa.keys.vault.redux.impl.action.CreateTransactionAction
import casa.keys.vault.redux.impl.action.ForceIngestDeviceGroupAction
import casa.keys.vault.redux.impl.action.GetWalletAccountAddressAction
import casa.keys.vault.redux.impl.action.UserUpdateOutsideAppAction
import casa.keys.vault.redux.impl.composite.TransactionComposite.Fees
import casa.keys.vault.ui.NavigationTest
import casa.keys.vault.ui.NavigationTest.Companion.tap
import casa.keys.vault.ui.NavigationTest.Companion.texts
import casa.keys.vault.ui.navigation.routes.DefaultRoute
import casa.keys.vault.ui.navigation.routes.WalletSendRoute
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
        settle { tx.txId != null && onServer(account.id).balance == 70_000L - tx.fee }
        assertEquals(30_000L, tx.total)
        settle { shadowOf(confirm).peekNextStartedActivity() != null }
        follow<MainActivity>(confirm)
    }

    @Test
    fun customFeeChosenOnTheFeeScreensIsTheOneTheSendPays() {
        val account = payAccount()
        server.ledger.credit(onServer(account.id), 100_000)
        val screen = ActivityScenario.launch<WalletSendConfirmationActivity>(WalletSendConfirmationActivity.intent(context, "BTC",
            BigInteger.valueOf(30_000), payee, phoneGroupId, account.walletGroupId, account.id, null, UUID.randomUUID().toString(), "rent"))
        var confirm: WalletSendConfirmationActivity? = null
        screen.onActivity { confirm = it }
        settle { confirm!!.viewPager.visibility == View.VISIBLE }
        confirm!!.findViewById<View>(R.id.vg_fee_container).performClick()
        val feeRequest = shadowOf(confirm).nextStartedActivityForResult.intent
        val fees = launch<FeeAdjustmentActivity>(feeRequest)
        fees.findViewById<ViewGroup>(R.id.vg_option_container).children.single { (it.tag as? Fees.DisplayModel)?.speed == Fees.Speed.Custom }.performClick()
        val customRequest = shadowOf(fees).nextStartedActivityForResult.intent
        val custom = launch<CustomFeeActivity>(customRequest)
        custom.findViewById<EditText>(R.id.edit_text).setText("5")  // sat/vB
        custom.findViewById<View>(R.id.btn_save).performClick()
        shadowOf(fees).receiveResult(customRequest, Activity.RESULT_OK, shadowOf(custom).resultIntent)
        fees.findViewById<View>(casa.keymaster.R.id.btn_continue).performClick()

        // The confirmation screen gets the fee back as it comes to the front again.
        screen.moveToState(Lifecycle.State.STARTED)
        shadowOf(confirm).receiveResult(feeRequest, shadowOf(fees).resultCode, shadowOf(fees).resultIntent)
        screen.moveToState(Lifecycle.State.RESUMED)
        settle { server.ledger.txs.values.any { it.account.id == account.id && it.manualFeeRate == 5_000L } }
    }

    /** With two coins on two addresses, the smaller one picked on the send's address list is the one spent. */
    @Test
    fun coinPickedOnTheAddressListIsTheOneSpent() {
        server.prices["BTC"] = mutableMapOf("USD" to 40_000.0)
        val account = payAccount()
        server.users.values.single { it.email == state.user!!.email }.verifiedEmail = true  // the send screens ask for it
        succeeded(UserUpdateOutsideAppAction(state.user!!))
        val small = server.ledger.credit(onServer(account.id), 30_000)
        succeeded(GetWalletAccountAddressAction(account.id))  // the next receive address
        server.ledger.credit(onServer(account.id), 100_000)
        succeeded(ForceIngestDeviceGroupAction(phoneGroupId))
        settle { state.walletBalances?.get(account.id)?.final_balance?.toLong() == 130_000L }
        // Closed at the end, so that its send review stops composing before the next test's user logs in.
        ActivityScenario.launch(MainActivity::class.java).use { screen ->
            lateinit var main: MainActivity
            screen.onActivity { main = it }
            settleFor(1_000)
            val nav = NavigationTest.navController(main)
            nav.navigate(DefaultRoute.WalletSendScreen.route.replace("{walletAccountId}", account.id))
            settleFor(500)
            main.tap(main.getString(R.string.send_from_caps))
            settle { small.toAddress in main.texts() }
            main.tap(small.toAddress)
            main.onBackPressedDispatcher.onBackPressed()
            settle { nav.currentDestination?.route == WalletSendRoute.WalletSendAmount.route }
            settleFor(300)
            main.tap("5")  // $5: 12,500 sat
            settleFor(300)
            main.tap(main.getString(R.string.choose_recipient))
            settleFor(300)
            main.tap(main.getString(R.string.scan_address_titlecase))
            // The camera is the user's: the scanner's answer is the payee's address.
            val scan = generateSequence { shadowOf(main).nextStartedActivityForResult }.first { it.intent.component?.className == QrCaptureActivity::class.java.name }
            shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", payee))
            settle { server.ledger.txs.values.any { it.account.id == account.id && !it.isExternal } }
            assertEquals(listOf(30_000L), server.ledger.txs.values.single { it.account.id == account.id && !it.isExternal }.inputs.map { it.value })
        }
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
