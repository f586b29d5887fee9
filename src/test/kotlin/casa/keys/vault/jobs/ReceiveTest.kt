/*
 * Checks that the app's receive addresses agree with the fake server's ledger and with the xpubs
 * stored on the device, and that a partner link posts an account address and reports the outcome.
 * Each test builds its account through the KeysetJobTest helpers, then compares what the app
 * returns with the ledger account read through onServer. The partner test resolves a real deep
 * link through the package manager, follows it from SplashActivity to the main screen, and uses
 * settle to poll until the server and the UI catch up.
 */
package casa.keys.vault.jobs

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.activity.GenericSuccessActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.SplashActivity
import casa.keys.vault.logic.BitcoinAddressLogic
import casa.keys.vault.redux.impl.action.GetWalletAccountAddressAction
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Area D: receive addresses. */
class ReceiveTest : KeysetJobTest() {
    /**
     * Dispatches the address action, expects it to succeed and returns the address string; the
     * double-bang assertions fail the test if the account or its current address comes back null.
     */
    private fun address(accountId: String) = succeeded(GetWalletAccountAddressAction(accountId)).walletAccount!!.currentAddress!!.address

    @Test
    fun receiveAddressMatchesTheKeysetsKeysAndMovesOnOnceUsed() {
        val account = payAccount()
        val first = address(account.id)
        assertEquals(onServer(account.id).current.address, first)
        // Crediting the current address marks it as used, so the server moves its current address
        // on and the next fetch must return a different one.
        server.ledger.credit(onServer(account.id), 10_000)
        val next = address(account.id)
        assertNotEquals(first, next)
        assertEquals(onServer(account.id).current.address, next)
    }

    @Test
    fun anAddressNotFromTheKeysetsKeysIsRefused() {
        val account = payAccount()
        val onServer = onServer(account.id)
        // Points the server's current address at one taken from a new ledger account labelled
        // "elsewhere" in the same wallet group, so the address no longer comes from this keyset's
        // keys and the fetch must fail.
        onServer.current = server.ledger.Account(onServer.walletGroup, 1, "elsewhere", null).current
        assertTrue(dispatched(GetWalletAccountAddressAction(account.id)).isFailure)
    }

    /** The keys that come with an address would only confirm it: without a key's xpub here, no address is taken. */
    @Test
    fun anAddressIsRefusedWhileAKeysXpubIsNotStoredHere() {
        val repository = supplied<Repository>()
        val phone = payAccount()
        // Removing the stored xpub of the phone group's mobile device leaves the app nothing to
        // check the address against, so the fetch fails.
        repository.remove(BitcoinAddressLogic.keyNameXPub(mobileDeviceId(phoneGroupId)))
        assertTrue(dispatched(GetWalletAccountAddressAction(phone.id)).isFailure)

        val multisig = multisigAccount()
        // This fetch must succeed before the removal, so the later failure comes from the missing
        // "f" xpub and not from the multisig account itself.
        address(multisig.id)
        val hardwareKey = state.deviceGroupFromId(multisig.walletGroup!!.deviceGroupId)!!.devices.first { it.locationType == "f" }
        repository.remove(BitcoinAddressLogic.keyNameXPub(hardwareKey.id!!))
        assertTrue(dispatched(GetWalletAccountAddressAction(multisig.id)).isFailure)
    }

    @Test
    fun partnerLinkGetsTheAccountLinkedAndConfirmed() {
        val account = payAccount()
        /** Opens a partner's link as the system would: the activity the manifest names for it, which hands it to the main screen. */
        fun open(post: String): MainActivity {
            // The post target is URL-encoded, so its colon and slashes stay inside the one query
            // parameter.
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("casa://branch?codes=BTC&post=" + Uri.encode(post)))
            // Resolving through the package manager tests the manifest's intent filter, and the
            // assertion fails if any activity other than SplashActivity claims the link.
            val handler = context.packageManager.resolveActivity(link, 0)!!.activityInfo.name
            assertEquals(SplashActivity::class.java.name, handler)
            return follow(launch<SplashActivity>(link.setClassName(context, handler)))
        }
        val main = open("https://partner.example/addresses")
        settle { onServer(account.id).partnerLinks.isNotEmpty() }
        assertEquals(listOf("1" to "https://partner.example/addresses"), onServer(account.id).partnerLinks)
        settle { shadowOf(main).peekNextStartedActivity()?.component?.className == GenericSuccessActivity::class.java.name }
        val done = follow<GenericSuccessActivity>(main)
        assertEquals(context.getString(R.string.exported_address_success), done.findViewById<TextView>(R.id.tv_success_title).text.toString())

        // A link with no address to post to is refused by the server, and the user is told.
        open("")
        settle { dialogText() == context.getString(R.string.exported_address_error) }
        // The count stays at one, because the empty post added no link.
        assertEquals(1, onServer(account.id).partnerLinks.size)
    }
}
