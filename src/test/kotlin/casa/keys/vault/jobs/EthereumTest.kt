/*
 * Exercises an Ethereum keyset whose wallet is a Safe contract on the test server's chain:
 * creating it with a mobile and a hardware key, showing its balance, sending ether, rotating a
 * replaced key out, linking a key by e-mail and refusing bad spends. The hardware wallet is played
 * by the test, which derives keys from a fixed seed byte, shows their xpub as a QR string, signs
 * Safe hashes with them and posts xpubs to the e-mailed link. ethAccount sets up the keyset that
 * most tests start from, and server.eth holds the Safe, its owners, nonce and balance that the
 * assertions read. Amounts are wei held as BigInteger and converted to Long for the server.
 */
package casa.keys.vault.jobs

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.activity.EthContractWaitingActivity
import casa.keys.vault.activity.LinkNewDeviceChooserActivity
import casa.keys.vault.activity.LinkNewDeviceProgress
import casa.keys.vault.activity.LinkNewEmailDeviceIntro
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.TransactionSignaturesStatusActivity
import casa.keys.vault.data.Ethereum
import casa.keys.vault.logic.TransactionSignaturesLogic.DisplayModel
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.AirGapXPubFoundAction
import casa.keys.vault.redux.impl.action.BroadcastTxAction
import casa.keys.vault.redux.impl.action.CreateTransactionAction
import casa.keys.vault.redux.impl.action.ForceIngestDeviceGroupAction
import casa.keys.vault.redux.impl.action.MarkQueuedDevicesCompromisedAction
import casa.keys.vault.redux.impl.action.SetupMobileKeyAction
import casa.keys.vault.redux.impl.action.SignEthereumTxAction
import casa.keys.vault.redux.impl.action.UserUpdateOutsideAppAction
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.ui.NavigationTest
import casa.keys.vault.ui.NavigationTest.Companion.tap
import casa.keys.vault.ui.NavigationTest.Companion.texts
import casa.keys.vault.ui.navigation.routes.DefaultRoute
import casa.keys.vault.util.keysetComposite
import com.sparrowwallet.hummingbird.UREncoder
import com.sparrowwallet.hummingbird.registry.CryptoHDKey
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import org.bitcoinj.crypto.ChildNumber
import org.bitcoinj.crypto.HDKeyDerivation
import org.bitcoinj.params.MainNetParams
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

/** Area C.5: an Ethereum keyset, whose wallet is a Gnosis Safe on the stand-in's node: shown, sent from, its keys rotated. */
class EthereumTest : KeysetJobTest() {
    /**
     * One ether in wei, 10^18; amounts below are fractions of this, for example 1.5 ether is 1.5 ×
     * 10^18 wei.
     */
    private val ether = BigInteger.TEN.pow(18)
    /**
     * Forty hex digits, a 20-byte address.
     */
    private val payee = "0x" + "12".repeat(20)

    /** A hardware wallet's key at the keyset's purpose, m/44' (the test holds the wallet). */
    private fun hardware(seed: Byte) = HDKeyDerivation.deriveChildKey(HDKeyDerivation.createMasterPrivateKey(ByteArray(32) { seed }), ChildNumber(44, true))

    /** Its Ethereum key, 60/0/0/0 under it, as the app derives the mobile key's; and that key's address, the Safe owner. */
    private fun ethKey(seed: Byte) = ECKeyPair.create(listOf(60, 0, 0, 0).fold(hardware(seed)) { k, i -> HDKeyDerivation.deriveChildKey(k, i) }.privKey)
    /**
     * The checksummed address of ethKey(seed), which is the form compared with the Safe's owner
     * list.
     */
    private fun owner(seed: Byte) = Keys.toChecksumAddress(Keys.getAddress(ethKey(seed)))

    /** The QR the hardware wallet shows for its key (crypto-hdkey). */
    private fun qr(seed: Byte) = hardware(seed).let { UREncoder.encode(CryptoHDKey(it.pubKey, it.chainCode).toUR()) }

    /** A new user's Eth 2-of-3 keyset with its mobile key and hardware key 7 added through the app; its ETH account once the Safe is up. */
    private fun ethAccount(): WalletAccount {
        // A new user's multisig keyset under this name; the ETH account only appears once both
        // keys below are added.
        val keyset = multisigKeyset("Eth Basic Multisig")
        succeeded(SetupMobileKeyAction(keyset))
        // Adds the hardware key built from seed 7 at the location f, through the same action a QR
        // scan dispatches.
        succeeded(AirGapXPubFoundAction(keyset, "f", qr(7), "keystone"))
        // The ETH account appears only after the Safe is set up, so the wait comes before reading
        // it.
        settle { state.walletAccounts.orEmpty().any { it.coinType == "ETH" } }
        return state.walletAccounts!!.single { it.coinType == "ETH" }
    }

    /**
     * An ether send to payee with memo "rent"; the Ethereum argument selects the Ethereum path of
     * the action.
     */
    private fun send(accountId: String, wei: BigInteger) = CreateTransactionAction(accountId, wei, payee, null, null, "rent", Ethereum)

    /** The hardware wallet signs the Safe transaction's hash as the mobile key does (eth_sign, v 31/32), and the signature reaches the server. */
    private fun hardwareSigns(txId: String, seed: Byte = 7) {
        // getValue throws when the transaction is not on the server, which fails the test early.
        val t = server.ledger.txs.getValue(txId)
        // signPrefixedMessage signs with the Ethereum signed-message prefix over the Safe
        // transaction's hash.
        val sig = Sign.signPrefixedMessage(server.eth.hash(t), ethKey(seed))
        // Signatures are joined as r, s and v, with v raised by 4 from web3j's 27 or 28 to 31 or
        // 32.
        server.eth.addSignature(t, Numeric.toHexString(sig.r + sig.s + byteArrayOf((sig.v[0] + 4).toByte())))
    }

    /** The portal's part of an e-mailed link, as the browser does it: hardware key [seed]'s xpub posted to the link mailed to the user. */
    private fun portalLinks(seed: Byte) {
        // The last mail to the user with this subject holds the current link.
        val mail = server.outbox.last { it.to == state.user!!.email && it.subject == "Connect your hardware wallet" }
        val post = URL(mail.link).openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        // The body is JSON with the hardware key's xpub serialized for mainnet, as the portal page
        // posts it.
        post.outputStream.use { it.write(JSONObject().put("xpub", hardware(seed).serializePubB58(MainNetParams.get())).toString().toByteArray()) }
        // Reading the response code sends the request; anything other than 200 fails the test.
        assertEquals(200, post.responseCode)
    }

    @Test
    fun ethKeysetOpensItsSafeAndItsVaultScreenShowsTheBalance() {
        val account = ethAccount()
        val keyset = account.walletGroup!!.deviceGroupId
        // The Safe is looked up by the server's record of the account; its address must be the
        // account's current address.
        val safe = server.eth.safe(onServer(account.id))!!
        assertEquals(safe.address, account.currentAddress!!.address)
        // A 2-of-3 keyset gives the Safe three owners, one of them hardware key 7's address.
        assertEquals(3, safe.owners.size)
        assertTrue(owner(7) in safe.owners)
        // 3/2 ether, 1.5 × 10^18 wei, which fits in a Long.
        server.eth.credit(onServer(account.id), (ether * 3.toBigInteger() / 2.toBigInteger()).toLong())
        succeeded(ForceIngestDeviceGroupAction(keyset))   // the keyset screen's swipe-refresh

        // The keyset's screen of the Vault tab (its row there waits for the Ethereum feature, which is off).
        val main = launch<MainActivity>()
        // Gives the main screen time to set up its navigation before the route is changed.
        settleFor(1_000)
        // The route's deviceGroupId placeholder is replaced with the keyset's id to open its
        // screen directly.
        NavigationTest.navController(main).navigate(DefaultRoute.VaultTransactionHistory.route.replace("{deviceGroupId}", keyset))
        // The balance shows as 1.5 ETH once the refresh has ingested the credit.
        settle { main.texts().any { "1.5 ETH" in it } }
    }

    @Test
    fun etherSendIsSignedByTheMobileKeyOnTheStatusScreenAndBroadcast() {
        val account = ethAccount()
        // One ether credited, so the quarter-ether send is within balance.
        server.eth.credit(onServer(account.id), ether.toLong())
        val tx = succeeded(send(account.id, ether / 4.toBigInteger())).tx!!
        val keyset = account.walletGroup!!.deviceGroupId
        // The status screen is opened for this transaction with the mobile key, location a, as the
        // signing key.
        val status = launch<TransactionSignaturesStatusActivity>(TransactionSignaturesStatusActivity.intent(
            context, "ETH", tx.id, account.keyPathAccount, account.keys!!.single { it.locationType == "a" }.id, keyset))
        val rows = status.findViewById<ViewGroup>(R.id.vg_signatures)
        // The rows load asynchronously; each row's tag is its DisplayModel, which tells the mobile
        // key's row apart.
        settle { rows.children.any { (it.tag as? DisplayModel)?.locationType == "a" } }
        // Tapping the mobile key's row signs with it on the device.
        rows.children.single { (it.tag as DisplayModel).locationType == "a" }.performClick()
        val onServer = server.ledger.txs.getValue(tx.id)
        // The server records the signature only after the app sends it, so the wait watches the
        // server's record.
        settle { onServer.sigs.any { it.key?.locationType == "a" && it.signedData != null } }

        hardwareSigns(tx.id)
        // With the mobile and hardware signatures, the two a 2-of-3 Safe needs, broadcast must
        // succeed.
        succeeded(BroadcastTxAction(tx.id))
        assertNotNull(onServer.txId)
        // 1 ether less the quarter sent leaves 3/4 ether, 7.5 × 10^17 wei.
        assertEquals((ether * 3.toBigInteger() / 4.toBigInteger()).toLong(), onServer(account.id).balance)
        // One executed Safe transaction raises the Safe's nonce from 0 to 1.
        assertEquals(1L, server.eth.safe(onServer(account.id))!!.nonce)
    }

    @Test
    fun replacedHardwareKeyIsRotatedOutOfTheSafeFromTheTransferScreens() {
        val account = ethAccount()
        answerQuestions()
        val keyset = account.walletGroup!!.deviceGroupId
        val safe = server.eth.safe(onServer(account.id))!!
        // Marks the keyset's hardware key at location f as compromised, which queues its
        // replacement.
        succeeded(MarkQueuedDevicesCompromisedAction(state.deviceGroupFromId(keyset)!!.devices.single { it.locationType == "f" }.id!!))
        // The replacement hardware key from seed 8.
        succeeded(AirGapXPubFoundAction(keyset, "f", qr(8), "keystone"))
        // The keyset must reach the transfer-required state before the transfer screens offer the
        // swap.
        settle { Dispatcher.keysetComposite?.deviceGroupState(keyset)?.status == DeviceGroupStatus.UnRestricted.TransferRequired }

        // Offered as a key replacement's transfer is.
        val status = signTransferWithMobileKey(keyset)
        // The owner swap is a transaction from this account to the Safe's own address, which tells
        // it apart from ordinary sends.
        val swap = server.ledger.txs.values.single { it.account == onServer(account.id) && it.toAddress == safe.address }
        settle { swap.sigs.any { it.key?.locationType == "a" && it.signedData != null } }
        hardwareSigns(swap.id)   // the portal key: the replaced key is an owner until the swap runs

        status.broadcast()
        // txId is read inside synchronized(server), the server object's lock.
        settle { synchronized(server) { swap.txId != null } }
        assertEquals(3, safe.owners.size)
        // The swap keeps three owners, with key 8 in and key 7 out.
        assertTrue(owner(8) in safe.owners && owner(7) !in safe.owners)
    }

    @Test
    fun hardwareKeyLinkedByEmailOpensTheSafe() {
        val keyset = multisigKeyset("Eth Basic Multisig")
        succeeded(SetupMobileKeyAction(keyset))
        // Opens the chooser for location f of the keyset, where the hardware key goes.
        val chooser = launch<LinkNewDeviceChooserActivity>(LinkNewDeviceChooserActivity.intent(context, keyset, "f"))
        chooser.findViewById<View>(R.id.iv_trezor).performClick()
        chooser.findViewById<View>(casa.keymaster.R.id.btn_primary).performClick()
        val intro = follow<LinkNewEmailDeviceIntro>(chooser)
        // Continuing sends the mail and shows the waiting screen.
        intro.findViewById<View>(casa.keymaster.R.id.btn_continue).performClick()
        val waiting = follow<LinkNewDeviceProgress>(intro)
        // The mail is sent asynchronously; the link is only posted once it exists.
        settle { server.outbox.any { it.to == state.user!!.email && it.subject == "Connect your hardware wallet" } }
        portalLinks(7)
        // A longer bound than the default, since the screen waits for the linked key and the Safe.
        settle(30_000) { waiting.isFinishing }
        settle { state.walletAccounts.orEmpty().any { it.coinType == "ETH" } }
        // The linked key 7 must be a Safe owner.
        assertTrue(owner(7) in server.eth.safe(onServer(state.walletAccounts!!.single { it.coinType == "ETH" }.id))!!.owners)
    }

    @Test
    fun etherSendScreensShowTheAmountInEther() {
        val account = ethAccount()
        // A price so the send screens have a rate for ether.
        server.prices["ETH"] = mutableMapOf("USD" to 2_000.0)
        server.users.values.single { it.email == state.user!!.email }.verifiedEmail = true  // the send screens ask for it
        // Passes the server's updated user into the app so the verified email is seen.
        succeeded(UserUpdateOutsideAppAction(state.user!!))
        // Two ether, so the 1 ETH amount typed below is within balance.
        server.eth.credit(onServer(account.id), (ether * 2.toBigInteger()).toLong())
        succeeded(ForceIngestDeviceGroupAction(account.walletGroup!!.deviceGroupId))
        // use closes the scenario after the block.
        ActivityScenario.launch(MainActivity::class.java).use { screen ->
            lateinit var main: MainActivity
            screen.onActivity { main = it }
            settleFor(1_000)
            NavigationTest.navController(main).navigate(DefaultRoute.WalletSendScreen.route.replace("{walletAccountId}", account.id))
            settleFor(500)
            // Switches the amount's unit to ETH before a digit is typed.
            main.tap(main.getString(R.string.switch_to_coin, "ETH"))
            settleFor(300)
            // With ETH chosen, the digit 1 is read as one ether.
            main.tap("1")
            settleFor(300)
            main.tap(main.getString(R.string.choose_recipient))
            // The amount shown on the recipient step must read 1 ETH.
            settle { main.getString(R.string.send_amount_template, "1 ETH") in main.texts() }
        }
    }

    @Test
    fun ethContractWaitingScreenShowsTheVaultReadyAndItsAddress() {
        val account = ethAccount()
        val waiting = launch<EthContractWaitingActivity>(EthContractWaitingActivity.intent(context, "Eth Basic Multisig"))
        // The waiting screen reports success once the Safe of the account made above exists.
        settle { waiting.texts().any { it == context.getString(R.string.successfully_setup_eth) } }
        waiting.tap(context.getString(R.string.deposit_funds_caps))
        // the address in groups, as the receive screen shows it
        settle { waiting.texts().any { it.filterNot(Char::isWhitespace) == account.currentAddress!!.address } }
        waiting.tap(context.getString(R.string.copy_titlecase))
        // The copy button puts the address, without grouping, on the clipboard.
        assertEquals(account.currentAddress!!.address,
            context.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString())
    }

    @Test
    fun overspendNonOwnerSignatureTooFewSignaturesAndStaleSignaturesAreRefused() {
        val account = ethAccount()
        val onServer = onServer(account.id)
        val safe = server.eth.safe(onServer)!!
        server.eth.credit(onServer, ether.toLong())
        // Two ether against a balance of one is refused when the transaction is created.
        assertTrue(dispatched(send(account.id, ether * 2.toBigInteger())).isFailure)

        // A key the Safe does not have as owner: the mobile key, once the Safe's owner at its place is another address.
        val first = succeeded(send(account.id, ether / 4.toBigInteger())).tx!!
        // The mobile key's position in the server's key list is used as its position in the Safe's
        // owner list.
        val mobile = onServer.keys.indexOfFirst { it.locationType == "a" }
        val owner = safe.owners[mobile]
        // Replaces the mobile key's owner entry with another address, so its signature no longer
        // comes from an owner.
        safe.owners[mobile] = "0x" + "ab".repeat(20)
        // Signing fails and no signature is kept while the mobile key isn't an owner.
        assertTrue(dispatched(SignEthereumTxAction(first.id)).isFailure)
        assertTrue(server.ledger.txs.getValue(first.id).sigs.none { it.signedData != null })
        // The owner is put back before the same transaction is signed for real.
        safe.owners[mobile] = owner

        // One signature of two.
        succeeded(SignEthereumTxAction(first.id))
        // One signature is below the two a 2-of-3 Safe needs, so broadcast fails and the
        // transaction gets no txId.
        assertTrue(dispatched(BroadcastTxAction(first.id)).isFailure)
        assertNull(server.ledger.txs.getValue(first.id).txId)

        // Signatures over the nonce another transaction has used.
        val second = succeeded(send(account.id, ether / 4.toBigInteger())).tx!!
        succeeded(SignEthereumTxAction(second.id))
        listOf(first.id, second.id).forEach { hardwareSigns(it) }
        // The first broadcast uses that nonce, leaving the second's signatures stale.
        succeeded(BroadcastTxAction(first.id))
        assertTrue(dispatched(BroadcastTxAction(second.id)).isFailure)
        // Only the first quarter ether left: 1 − 1/4 = 3/4 ether.
        assertEquals((ether * 3.toBigInteger() / 4.toBigInteger()).toLong(), onServer.balance)
    }
}
