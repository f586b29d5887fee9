package casa.keys.vault.jobs

import android.app.Activity
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import casa.keys.vault.R
import casa.keys.vault.activity.EthContractWaitingActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.TransactionSignaturesStatusActivity
import casa.keys.vault.data.Ethereum
import casa.keys.vault.logic.TransactionSignaturesLogic.DisplayModel
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.redux.impl.action.AirGapXPubFoundAction
import casa.keys.vault.redux.impl.action.BroadcastTxAction
import casa.keys.vault.redux.impl.action.CreateTransactionAction
import casa.keys.vault.redux.impl.action.ForceIngestDeviceGroupAction
import casa.keys.vault.redux.impl.action.MarkQueuedDevicesCompromisedAction
import casa.keys.vault.redux.impl.action.SetupMobileKeyAction
import casa.keys.vault.redux.impl.action.SignEthereumTxAction
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.ui.NavigationTest
import casa.keys.vault.ui.navigation.routes.DefaultRoute
import com.sparrowwallet.hummingbird.UREncoder
import com.sparrowwallet.hummingbird.registry.CryptoHDKey
import java.math.BigInteger
import org.bitcoinj.crypto.ChildNumber
import org.bitcoinj.crypto.HDKeyDerivation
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
    private val ether = BigInteger.TEN.pow(18)
    private val payee = "0x" + "12".repeat(20)

    /** A hardware wallet's key at the keyset's purpose, m/44' (the test holds the wallet). */
    private fun hardware(seed: Byte) = HDKeyDerivation.deriveChildKey(HDKeyDerivation.createMasterPrivateKey(ByteArray(32) { seed }), ChildNumber(44, true))

    /** Its Ethereum key, 60/0/0/0 under it, as the app derives the mobile key's; and that key's address, the Safe owner. */
    private fun ethKey(seed: Byte) = ECKeyPair.create(listOf(60, 0, 0, 0).fold(hardware(seed)) { k, i -> HDKeyDerivation.deriveChildKey(k, i) }.privKey)
    private fun owner(seed: Byte) = Keys.toChecksumAddress(Keys.getAddress(ethKey(seed)))

    /** The QR the hardware wallet shows for its key (crypto-hdkey). */
    private fun qr(seed: Byte) = hardware(seed).let { UREncoder.encode(CryptoHDKey(it.pubKey, it.chainCode).toUR()) }

    /** A new user's Eth 2-of-3 keyset with its mobile key and hardware key 7 added through the app; its ETH account once the Safe is up. */
    private fun ethAccount(): WalletAccount {
        val keyset = multisigKeyset("Eth Basic Multisig")
        succeeded(SetupMobileKeyAction(keyset))
        succeeded(AirGapXPubFoundAction(keyset, "f", qr(7), "keystone"))
        settle { state.walletAccounts.orEmpty().any { it.coinType == "ETH" } }
        return state.walletAccounts!!.single { it.coinType == "ETH" }
    }

    private fun send(accountId: String, wei: BigInteger) = CreateTransactionAction(accountId, wei, payee, null, null, "rent", Ethereum)

    /** The hardware wallet signs the Safe transaction's hash as the mobile key does (eth_sign, v 31/32), and the signature reaches the server. */
    private fun hardwareSigns(txId: String, seed: Byte = 7) {
        val t = server.ledger.txs.getValue(txId)
        val sig = Sign.signPrefixedMessage(server.eth.hash(t), ethKey(seed))
        server.eth.addSignature(t, Numeric.toHexString(sig.r + sig.s + byteArrayOf((sig.v[0] + 4).toByte())))
    }

    private fun Activity.texts(): List<String> = (findViewById<ComposeView>(R.id.compose_view).getChildAt(0) as ViewRootForTest).semanticsOwner
        .getAllSemanticsNodes(true).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun ethKeysetOpensItsSafeAndItsVaultScreenShowsTheBalance() {
        val account = ethAccount()
        val keyset = account.walletGroup!!.deviceGroupId
        val safe = server.eth.safe(onServer(account.id))!!
        assertEquals(safe.address, account.currentAddress!!.address)
        assertEquals(3, safe.owners.size)
        assertTrue(owner(7) in safe.owners)
        server.eth.credit(onServer(account.id), (ether * 3.toBigInteger() / 2.toBigInteger()).toLong())
        succeeded(ForceIngestDeviceGroupAction(keyset))   // the keyset screen's swipe-refresh

        // The keyset's screen of the Vault tab (its row there waits for the Ethereum feature, which is off).
        val main = launch<MainActivity>()
        settleFor(1_000)
        NavigationTest.navController(main).navigate(DefaultRoute.VaultTransactionHistory.route.replace("{deviceGroupId}", keyset))
        settle { main.texts().any { "1.5 ETH" in it } }
    }

    @Test
    fun etherSendIsSignedByTheMobileKeyOnTheStatusScreenAndBroadcast() {
        val account = ethAccount()
        server.eth.credit(onServer(account.id), ether.toLong())
        val tx = succeeded(send(account.id, ether / 4.toBigInteger())).tx!!
        val keyset = account.walletGroup!!.deviceGroupId
        val status = launch<TransactionSignaturesStatusActivity>(TransactionSignaturesStatusActivity.intent(
            context, "ETH", tx.id, account.keyPathAccount, account.keys!!.single { it.locationType == "a" }.id, keyset))
        val rows = status.findViewById<ViewGroup>(R.id.vg_signatures)
        settle { rows.children.any { (it.tag as? DisplayModel)?.locationType == "a" } }
        rows.children.single { (it.tag as DisplayModel).locationType == "a" }.performClick()
        val onServer = server.ledger.txs.getValue(tx.id)
        settle { onServer.sigs.any { it.key?.locationType == "a" && it.signedData != null } }

        hardwareSigns(tx.id)
        succeeded(BroadcastTxAction(tx.id))
        assertNotNull(onServer.txId)
        assertEquals((ether * 3.toBigInteger() / 4.toBigInteger()).toLong(), onServer(account.id).balance)
        assertEquals(1L, server.eth.safe(onServer(account.id))!!.nonce)
    }

    @Test
    fun replacedHardwareKeyIsSwappedIntoTheSafesOwners() {
        val account = ethAccount()
        val keyset = account.walletGroup!!.deviceGroupId
        val safe = server.eth.safe(onServer(account.id))!!
        succeeded(MarkQueuedDevicesCompromisedAction(state.deviceGroupFromId(keyset)!!.devices.single { it.locationType == "f" }.id!!))
        succeeded(AirGapXPubFoundAction(keyset, "f", qr(8), "keystone"))
        settle { state.transactions[account.id].orEmpty().any { it.txMetaData?.txType == "SWAP_OWNERS" } }
        val swap = state.transactions.getValue(account.id).single { it.txMetaData?.txType == "SWAP_OWNERS" }
        assertEquals(listOf(owner(7)) to listOf(owner(8)), swap.txMetaData!!.oldAddressesToRemove to swap.txMetaData!!.newAddressesToAdd)

        succeeded(SignEthereumTxAction(swap.id))
        hardwareSigns(swap.id)   // the replaced key is an owner until the swap runs
        succeeded(BroadcastTxAction(swap.id))
        assertEquals(3, safe.owners.size)
        assertTrue(owner(8) in safe.owners && owner(7) !in safe.owners)
    }

    @Test
    fun ethContractWaitingScreenShowsTheVaultReady() {
        ethAccount()
        val waiting = launch<EthContractWaitingActivity>(EthContractWaitingActivity.intent(context, "Eth Basic Multisig"))
        settle { waiting.texts().any { it == context.getString(R.string.successfully_setup_eth) } }
    }

    @Test
    fun overspendNonOwnerSignatureTooFewSignaturesAndStaleSignaturesAreRefused() {
        val account = ethAccount()
        val onServer = onServer(account.id)
        val safe = server.eth.safe(onServer)!!
        server.eth.credit(onServer, ether.toLong())
        assertTrue(dispatched(send(account.id, ether * 2.toBigInteger())).isFailure)

        // A key the Safe does not have as owner: the mobile key, once the Safe's owner at its place is another address.
        val first = succeeded(send(account.id, ether / 4.toBigInteger())).tx!!
        val mobile = onServer.keys.indexOfFirst { it.locationType == "a" }
        val owner = safe.owners[mobile]
        safe.owners[mobile] = "0x" + "ab".repeat(20)
        assertTrue(dispatched(SignEthereumTxAction(first.id)).isFailure)
        assertTrue(server.ledger.txs.getValue(first.id).sigs.none { it.signedData != null })
        safe.owners[mobile] = owner

        // One signature of two.
        succeeded(SignEthereumTxAction(first.id))
        assertTrue(dispatched(BroadcastTxAction(first.id)).isFailure)
        assertNull(server.ledger.txs.getValue(first.id).txId)

        // Signatures over the nonce another transaction has used.
        val second = succeeded(send(account.id, ether / 4.toBigInteger())).tx!!
        succeeded(SignEthereumTxAction(second.id))
        listOf(first.id, second.id).forEach { hardwareSigns(it) }
        succeeded(BroadcastTxAction(first.id))
        assertTrue(dispatched(BroadcastTxAction(second.id)).isFailure)
        assertEquals((ether * 3.toBigInteger() / 4.toBigInteger()).toLong(), onServer.balance)
    }
}
