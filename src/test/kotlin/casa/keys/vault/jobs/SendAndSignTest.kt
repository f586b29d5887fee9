/*
 * Builds sends, signs them and broadcasts them against the fake server's ledger, through screens
 * and through directly dispatched actions. Signing with the mobile key is a click on the "a" row
 * of the signature status screen. Signing with a hardware key runs a full air-gapped round:
 * scannedPsbt reads the animated QR frames off QRCodeSignTxActivity, hardwareSigns plays a device
 * that signs with a given seed and encodes the result as UR frames, and scanBack feeds those
 * frames to the app's scanner. Other tests cover the fee screens, picking a coin in the Compose
 * send flow, refused sends and broadcasts, and the prompt shown when the fee rate has changed.
 * Balances and signatures are checked on the ledger after settle has polled until the work lands.
 */
package casa.keys.vault.jobs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import casa.keys.vault.DeviceType
import casa.keys.vault.R
import casa.keys.vault.activity.AnimatedQRCaptureActivity
import casa.keys.vault.activity.GenericSuccessActivity
import casa.keys.vault.activity.KeystoneFailureActivity
import casa.keys.vault.activity.KeystoneScanPsbtActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.QRCodeSignTxActivity
import android.content.Intent
import android.widget.EditText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import casa.keys.vault.activity.CustomFeeActivity
import casa.keys.vault.activity.FeeAdjustmentActivity
import casa.keys.vault.activity.QrCaptureActivity
import casa.keys.vault.activity.TransactionSignaturesStatusActivity
import casa.keys.vault.activity.WalletSendConfirmationActivity
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.logic.TransactionSignaturesLogic.DisplayModel
import casa.keys.vault.logic.TransactionSignaturesLogic.SigState
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.impl.action.AirGapXPubFoundAction
import casa.keys.vault.redux.impl.action.BroadcastTxAction
import casa.keys.vault.redux.impl.action.CreateTransactionAction
import casa.keys.vault.redux.impl.action.SetupMobileKeyAction
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.sparrowwallet.hummingbird.URDecoder
import com.sparrowwallet.hummingbird.UREncoder
import com.sparrowwallet.hummingbird.registry.CryptoPSBT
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
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.TransactionOutput
import org.bitcoinj.core.Utils
import org.bitcoinj.crypto.ChildNumber
import org.bitcoinj.crypto.HDKeyDerivation
import org.bitcoinj.params.MainNetParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.Psbt

/** Area C: build a send, sign it with the mobile key on the device or a hardware key by QR codes, broadcast it. */
class SendAndSignTest : KeysetJobTest() {
    /**
     * A fixed mainnet P2SH address built from a constant 20-byte hash; every send in this class
     * pays it.
     */
    private val payee = LegacyAddress.fromScriptHash(MainNetParams.get(), ByteArray(20) { 1 }).toBase58()

    /**
     * feeRate stays null unless given, which leaves the rate to the server; each send carries the
     * note "rent".
     */
    private fun send(accountId: String, sats: Long, feeRate: Long? = null) =
        CreateTransactionAction(accountId, BigInteger.valueOf(sats), payee, null, feeRate?.let { BigInteger.valueOf(it) }, "rent", Bitcoin)

    /**
     * Opens the signature status screen for a send, passing the id of the account's "a" key;
     * single throws if the account has no such key or more than one.
     */
    private fun status(account: WalletAccount, txId: String) = launch<TransactionSignaturesStatusActivity>(TransactionSignaturesStatusActivity.intent(
        context, "BTC", txId, account.keyPathAccount, account.keys!!.single { it.locationType == "a" }.id, account.walletGroup!!.deviceGroupId))

    /**
     * Casts every row's tag, so a row without a DisplayModel throws instead of being skipped.
     */
    private fun TransactionSignaturesStatusActivity.rows() = findViewById<ViewGroup>(R.id.vg_signatures).children.map { it.tag as DisplayModel }.toList()

    private fun TransactionSignaturesStatusActivity.signWithMobileKey() {
        // Waits until the "a" row is laid out, then clicks it to start that key's signing.
        settle { rows().any { it.locationType == "a" } }
        findViewById<ViewGroup>(R.id.vg_signatures).children.single { (it.tag as DisplayModel).locationType == "a" }.performClick()
    }

    /**
     * Copies the bitmap's ARGB pixels into an int array for RGBLuminanceSource; the PURE_BARCODE
     * hint tells the reader that the image holds only the code, so it has no code to locate inside
     * a larger picture.
     */
    private fun readQr(qr: Bitmap) = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        .let { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, it))), mapOf(DecodeHintType.PURE_BARCODE to true)).text }

    /** What a hardware wallet reads from the screen's animated QR codes, frame by frame: the PSBT. */
    private fun scannedPsbt(screen: ImageView): ByteArray {
        val scanned = URDecoder()
        // frame holds the last bitmap fed to the decoder. The identity check skips a bitmap that
        // was already read, so each frame counts once even when settle polls faster than the
        // animation changes.
        var frame: Bitmap? = null
        // Polls for up to 60,000 until the decoder has collected enough parts to rebuild the whole
        // message.
        settle(60_000) { (screen.drawable as? BitmapDrawable)?.bitmap?.takeIf { it !== frame }?.let { frame = it; scanned.receivePart(readQr(it)) }; scanned.result != null }
        // The cast expects the UR to be a crypto-psbt and fails on any other type; the PSBT bytes
        // inside it are returned.
        return (scanned.result.ur.decodeFromRegistry() as CryptoPSBT).psbt
    }

    /**
     * A hardware wallet with the seed [seed] signs each input it holds a key for, at the path the PSBT names (BIP174
     * partial signatures, SIGHASH_ALL), and shows the PSBT back as UR frames.
     */
    private fun hardwareSigns(scanned: ByteArray, seed: Byte): List<String> {
        val psbt = Psbt.parse(scanned, MainNetParams.get())
        // The master key comes from 32 bytes that all equal seed, so the same seed always gives
        // the same keys and another seed gives different ones.
        val master = HDKeyDerivation.createMasterPrivateKey(ByteArray(32) { seed })
        val tx = Transaction(MainNetParams.get(), psbt.unsignedTx)
        psbt.inputs.forEachIndexed { i, input ->
            val coin = TransactionOutput(MainNetParams.get(), null, input.single { it.type == Psbt.IN_WITNESS_UTXO }.value, 0).value
            val script = input.single { it.type == Psbt.IN_WITNESS_SCRIPT }.value
            // Only derivations whose first four bytes, the master fingerprint, match this seed's
            // are signed. The fingerprint is the first four bytes of the master key's identifier,
            // so a device with another seed adds no signature at all.
            input.filter { it.type == Psbt.IN_BIP32_DERIVATION && it.value.copyOf(4).contentEquals(master.identifier.copyOf(4)) }.forEach { origin ->
                val key = (4 until origin.value.size step 4).fold(master) { k, at -> HDKeyDerivation.deriveChildKey(k, ChildNumber(Utils.readUint32(origin.value, at).toInt())) }
                // Each input is signed over its own witness script and amount, with SIGHASH_ALL
                // and without anyone-can-pay.
                val sig = key.sign(tx.hashForWitnessSignature(i, script, coin, Transaction.SigHash.ALL, false))
                // The partial signature's key is its type byte followed by the public key, and its
                // value is the DER signature with the sighash byte 1 appended.
                input += Psbt.Entry(byteArrayOf(Psbt.IN_PARTIAL_SIG.toByte()) + key.pubKey, sig.encodeToDER() + 1)
            }
        }
        // The PSBT is split into fragments of 100 to 200 bytes, starting at sequence number 0.
        val encoder = UREncoder(CryptoPSBT(psbt.serialize()).toUR(), 200, 100, 0)
        // Taking seqLen parts yields each plain fragment once, which is enough for a decoder to
        // rebuild the PSBT.
        return List(encoder.seqLen) { encoder.nextPart() }
    }

    /** The signed PSBT's frames, scanned by the app's animated QR scanner from the scan screen; returns the scan screen. */
    private fun scanBack(txId: String, frames: List<String>): KeystoneScanPsbtActivity {
        val scan = launch<KeystoneScanPsbtActivity>(KeystoneScanPsbtActivity.intent(context, txId))
        scan.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        // The camera request is taken off the shadow and launched by hand, because Robolectric
        // starts no activity by itself.
        val asked = shadowOf(scan).nextStartedActivityForResult
        val camera = launch<AnimatedQRCaptureActivity>(asked.intent)
        // The camera's decoder hands each frame it reads to the callback the screen gave the scanner view.
        val view = camera.findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner).barcodeView
        // The scanner view keeps its callback in a private field; reading it by reflection lets
        // the test hand decoded frames straight to the screen instead of camera images.
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view) as BarcodeCallback
        frames.forEach { callback.barcodeResult(BarcodeResult(Result(it, null, null, BarcodeFormat.QR_CODE), null)) }
        // Once every frame is in, the camera screen must have set RESULT_OK, and its result intent
        // is then delivered to the scan screen as the answer to its request.
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        shadowOf(scan).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(camera).resultIntent)
        return scan
    }

    @Test
    fun phoneSendIsConfirmedSignedOnTheDeviceAndBroadcast() {
        val account = payAccount()
        server.ledger.credit(onServer(account.id), 100_000)
        val intent = WalletSendConfirmationActivity.intent(context, "BTC", BigInteger.valueOf(30_000), payee, phoneGroupId,
            account.walletGroupId, account.id, null, UUID.randomUUID().toString(), "rent")
        val confirm = launch<WalletSendConfirmationActivity>(intent)
        settle { confirm.viewPager.visibility == View.VISIBLE }
        // The confirmation is asynchronous, so the ledger entry is looked up by the id of the send
        // the screen built and then polled.
        confirm.viewPager.currentItem = 1   // the swipe that confirms
        val tx = server.ledger.txs.getValue(confirm.tx!!.id)
        settle { synchronized(server) { tx.txId != null } }   // the server answers under its lock: the broadcast is whole
        assertEquals(30_000L, tx.total)
        // The balance is the 100,000 credit minus the 30,000 sent and the fee; with a fee of
        // 2,000, for example, the account would hold 68,000.
        assertEquals(70_000L - tx.fee, onServer(account.id).balance)
        settle { shadowOf(confirm).peekNextStartedActivity() != null }
        follow<MainActivity>(confirm)
    }

    @Test
    fun customFeeChosenOnTheFeeScreensIsTheOneTheSendPays() {
        val account = payAccount()
        server.ledger.credit(onServer(account.id), 100_000)
        // ActivityScenario is used instead of launch, so the test can move the screen through
        // lifecycle states by hand below.
        val screen = ActivityScenario.launch<WalletSendConfirmationActivity>(WalletSendConfirmationActivity.intent(context, "BTC",
            BigInteger.valueOf(30_000), payee, phoneGroupId, account.walletGroupId, account.id, null, UUID.randomUUID().toString(), "rent"))
        var confirm: WalletSendConfirmationActivity? = null
        // onActivity runs on the main thread and hands out the activity, so the test can reach its
        // views.
        screen.onActivity { confirm = it }
        settle { confirm!!.viewPager.visibility == View.VISIBLE }
        confirm!!.findViewById<View>(R.id.vg_fee_container).performClick()
        val feeRequest = shadowOf(confirm).nextStartedActivityForResult.intent
        val fees = launch<FeeAdjustmentActivity>(feeRequest)
        // The safe cast skips untagged views and rows of other speeds, and single fails unless
        // exactly one Custom option exists.
        fees.findViewById<ViewGroup>(R.id.vg_option_container).children.single { (it.tag as? Fees.DisplayModel)?.speed == Fees.Speed.Custom }.performClick()
        val customRequest = shadowOf(fees).nextStartedActivityForResult.intent
        val custom = launch<CustomFeeActivity>(customRequest)
        custom.findViewById<EditText>(R.id.edit_text).setText("5")  // sat/vB
        custom.findViewById<View>(R.id.btn_save).performClick()
        // The custom screen's result goes back to the fee screen, which passes the chosen fee on
        // when continue is clicked.
        shadowOf(fees).receiveResult(customRequest, Activity.RESULT_OK, shadowOf(custom).resultIntent)
        fees.findViewById<View>(casa.keymaster.R.id.btn_continue).performClick()

        // The confirmation screen gets the fee back as it comes to the front again.
        screen.moveToState(Lifecycle.State.STARTED)
        // The result arrives while the screen is started but not yet resumed, the same order in
        // which Android returns activity results before onResume.
        shadowOf(confirm).receiveResult(feeRequest, shadowOf(fees).resultCode, shadowOf(fees).resultIntent)
        screen.moveToState(Lifecycle.State.RESUMED)
        // The 5 entered on the custom screen reaches the server as a manual fee rate of 5,000.
        settle { server.ledger.txs.values.any { it.account.id == account.id && it.manualFeeRate == 5_000L } }
        screen.close()  // else its fee list is laid out again in the next test, which has no fee estimates
    }

    /** With two coins on two addresses, the smaller one picked on the send's address list is the one spent. */
    @Test
    fun coinPickedOnTheAddressListIsTheOneSpent() {
        // A USD price lets the amount screen convert a dollar entry into sats.
        server.prices["BTC"] = mutableMapOf("USD" to 40_000.0)
        val account = payAccount()
        server.users.values.single { it.email == state.user!!.email }.verifiedEmail = true  // the send screens ask for it
        succeeded(UserUpdateOutsideAppAction(state.user!!))
        val small = server.ledger.credit(onServer(account.id), 30_000)
        // Fetching the next receive address moves the account on, so the 100,000 coin lands on a
        // different address from the 30,000 coin.
        succeeded(GetWalletAccountAddressAction(account.id))  // the next receive address
        server.ledger.credit(onServer(account.id), 100_000)
        // Forcing an ingest and waiting for 130,000 puts both coins in the app's state before the
        // send screens read them.
        succeeded(ForceIngestDeviceGroupAction(phoneGroupId))
        settle { state.walletBalances?.get(account.id)?.final_balance?.toLong() == 130_000L }
        // Closed at the end, so that its send review stops composing before the next test's user logs in.
        ActivityScenario.launch(MainActivity::class.java).use { screen ->
            lateinit var main: MainActivity
            screen.onActivity { main = it }
            // Fixed pauses let each Compose screen settle before the next navigation or tap.
            settleFor(1_000)
            val nav = NavigationTest.navController(main)
            // The route template's walletAccountId placeholder is filled with this account's id.
            nav.navigate(DefaultRoute.WalletSendScreen.route.replace("{walletAccountId}", account.id))
            settleFor(500)
            main.tap(main.getString(R.string.send_from_caps))
            // The small coin is picked by its address in the list, and going back returns to the
            // amount screen.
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
            // Only the 30,000 coin is spent, even though the 100,000 coin could also have covered
            // the 12,500 send.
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
        // The phone account has a single key, so its ledger send also holds a single signature,
        // which must become signed.
        rows.children.single { (it.tag as DisplayModel).locationType == "a" }.performClick()
        val onServer = server.ledger.txs.getValue(tx.id)
        settle { onServer.sigs.single().signedData != null }

        // Broadcast is dispatched directly once the send is signed; the ledger then gives the send
        // a txId and lowers the balance.
        succeeded(BroadcastTxAction(tx.id))
        assertTrue(onServer.txId != null)
        assertEquals(70_000L - onServer.fee, onServer(account.id).balance)
    }

    @Test
    fun sendAboveTheBalanceAndBroadcastBeforeSigningAreRefused() {
        val account = payAccount()
        server.ledger.credit(onServer(account.id), 50_000)
        // A send of the whole 50,000 leaves no room for a fee and is refused, and no send of this
        // account reaches the ledger.
        assertTrue(dispatched(send(account.id, 50_000)).isFailure)
        assertTrue(server.ledger.txs.values.none { it.account.id == account.id && !it.isExternal })

        // A send that fits is created, but broadcasting it before any signature fails and leaves
        // its txId unset.
        val tx = succeeded(send(account.id, 20_000)).tx!!
        assertTrue(dispatched(BroadcastTxAction(tx.id)).isFailure)
        assertNull(server.ledger.txs.getValue(tx.id).txId)
    }

    @Test
    fun hardwareKeySignsThePsbtByQrCodesAndAnotherSeedIsRefused() {
        val keyset = multisigKeyset()
        succeeded(SetupMobileKeyAction(keyset))
        // The keyset gets the mobile key and a Keystone xpub for its "f" key from xpubQr(7); seed
        // 7 is the one whose signing succeeds below.
        succeeded(AirGapXPubFoundAction(keyset, "f", xpubQr(7).first, DeviceType.Keystone))
        settle { state.walletAccounts?.any { it.walletGroup?.deviceGroupId == keyset } == true }
        val account = state.walletAccounts!!.single { it.walletGroup?.deviceGroupId == keyset }
        server.ledger.credit(onServer(account.id), 100_000)
        val tx = succeeded(send(account.id, 30_000)).tx!!
        // The PSBT is read off the signing screen's animated QR code, frame by frame, as a
        // hardware wallet would read it.
        val psbt = scannedPsbt(launch<QRCodeSignTxActivity>(QRCodeSignTxActivity.intent(context, tx.id)).findViewById(R.id.qr_code))
        val hwSig = server.ledger.txs.getValue(tx.id).sigs.single { it.key?.locationType == "f" }

        val other = scanBack(tx.id, hardwareSigns(psbt, 8))  // a device with another seed signs nothing
        // A PSBT that comes back without this key's signature ends on KeystoneFailureActivity.
        settle { shadowOf(other).peekNextStartedActivity()?.component?.className == KeystoneFailureActivity::class.java.name }
        assertNull(hwSig.signedData)

        val scan = scanBack(tx.id, hardwareSigns(psbt, 7))
        settle { shadowOf(scan).peekNextStartedActivity()?.component?.className == GenericSuccessActivity::class.java.name }
        assertNotNull(hwSig.signedData)
        assertEquals(DeviceType.Keystone, hwSig.deviceType)
        val status = status(account, tx.id)
        settle { status.rows().any { it.locationType == "f" && it.sigState == SigState.Done } }
        // With one of the two signatures in, the status title asks for one more.
        assertEquals(status.getString(R.string.need_one_more_sigs), status.findViewById<TextView>(R.id.title).text.toString())

        // With the mobile key's signature too, the send goes out.
        status.signWithMobileKey()
        settle { server.ledger.txs.getValue(tx.id).sigs.count { it.signedData != null } == 2 }
        succeeded(BroadcastTxAction(tx.id))
        assertEquals(70_000L - server.ledger.txs.getValue(tx.id).fee, onServer(account.id).balance)
    }

    @Test
    fun broadcastAsksFirstWhenTheNetworkFeeRoseOrFell() {
        val account = payAccount()
        // Two separate coins of 50,000 each are credited, one per send.
        repeat(2) { server.ledger.credit(onServer(account.id), 50_000) }
        val dear = succeeded(send(account.id, 20_000, feeRate = 12_000)).tx!!
        val cheap = succeeded(send(account.id, 20_000)).tx!!
        // The network rate is now 5,000, different from both sends' rates.
        server.ledger.feeRate = 5_000
        // Signs with the "a" key, waits for continue and clicks it; that click starts the
        // broadcast and with it the fee check.
        fun signedStatus(txId: String) = status(account, txId).apply {
            signWithMobileKey()
            settle { findViewById<View>(casa.keymaster.R.id.btn_continue).visibility == View.VISIBLE }
            findViewById<View>(casa.keymaster.R.id.btn_continue).performClick()
        }

        val rose = signedStatus(cheap.id)   // 2,000 then, 5,000 now
        // The rise from 2,000 to 5,000 is 3,000, which is 150.0 percent of 2,000; the send stays
        // unbroadcast while the dialog is open.
        settle { dialogText() == rose.getString(R.string.fee_has_increased_msg, "150.0") }
        assertEquals(rose.getString(R.string.are_you_sure), dialogText(R.id.title))
        assertNull(server.ledger.txs.getValue(cheap.id).txId)

        val fell = signedStatus(dear.id)    // 12,000 then, 5,000 now
        // The fall from 12,000 to 5,000 is 7,000, which is 58.3 percent of 12,000 to one decimal
        // place.
        settle { dialogText() == fell.getString(R.string.fee_has_decreased_msg, "58.3") }
        // Confirming on the dialog lets the broadcast go ahead.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positive_btn).performClick()
        settle { server.ledger.txs.getValue(dear.id).txId != null }
    }
}
