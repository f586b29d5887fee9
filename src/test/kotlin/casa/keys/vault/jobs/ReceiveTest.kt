package casa.keys.vault.jobs

import android.content.Intent
import casa.keys.vault.activity.GenericSuccessActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.redux.impl.action.GetWalletAccountAddressAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Area D: receive addresses. */
class ReceiveTest : KeysetJobTest() {
    private fun address(accountId: String) = succeeded(GetWalletAccountAddressAction(accountId)).walletAccount!!.currentAddress!!.address

    @Test
    fun receiveAddressMatchesTheKeysetsKeysAndMovesOnOnceUsed() {
        val account = payAccount()
        val first = address(account.id)
        assertEquals(onServer(account.id).current.address, first)
        server.ledger.credit(onServer(account.id), 10_000)
        val next = address(account.id)
        assertNotEquals(first, next)
        assertEquals(onServer(account.id).current.address, next)
    }

    @Test
    fun anAddressNotFromTheKeysetsKeysIsRefused() {
        val account = payAccount()
        val onServer = onServer(account.id)
        onServer.current = server.ledger.Account(onServer.walletGroup, 1, "elsewhere", null).current
        assertTrue(dispatched(GetWalletAccountAddressAction(account.id)).isFailure)
    }

    @Test
    fun partnerLinkGetsTheAccountLinkedAndConfirmed() {
        val account = payAccount()
        val main = launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("requestAddressRedir", "https://partner.example/addresses"))
        settle { onServer(account.id).partnerLinks.isNotEmpty() }
        assertEquals(listOf("1" to "https://partner.example/addresses"), onServer(account.id).partnerLinks)
        settle { shadowOf(main).peekNextStartedActivity()?.component?.className == GenericSuccessActivity::class.java.name }
    }
}
