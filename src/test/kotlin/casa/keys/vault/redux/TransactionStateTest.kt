/*
 * Checks how the app's state follows one account's transactions. The API object is seeded with one
 * account, its group, one transaction and a balance. Each test starts from an app signed in from
 * saved stores that already hold a stub of that transaction. A test then changes the API's data,
 * runs an action and compares three things: the action's result, the app state and the API's
 * record of force-ingest calls.
 */
package casa.keys.vault.redux

import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.redux.impl.action.LightAppLoadAction
import casa.keys.vault.redux.impl.action.UpdateTransactionAction
import casa.keys.vault.redux.impl.hasLoadedCachedState
import java.math.BigInteger
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The transactions of an account: re-ingesting it and refreshing one transaction. */
class TransactionStateTest {
    private val u = user()
    private val account = walletAccount("wa1", "wg1")
    /**
     * Tests change this object's maps after sign-in to stand for new data arriving on the server.
     */
    private val api = FakeVaultApi(u, "pw").apply {
        walletAccounts["wa1"] = account
        walletGroups = listOf(walletGroup("wg1", "dg1", u.id, account))
        transactions["wa1"] = listOf(transaction("tx1", "wa1", "150000"))
        balances["wa1"] = balance(150_000)
    }

    /** A signed-in app whose saved state has the account and its first transaction. */
    private fun signedIn(token: String = jwt(u.id)): ReduxApp {
        // The saved state holds only the stub of tx1, so a refresh that replaces it can be told
        // apart from the saved copy.
        val (dataStore, safeStore) = savedStores(token, CasaReduxState(user = u, walletGroups = api.walletGroups, walletAccounts = listOf(account),
            transactions = mapOf("wa1" to listOf(transaction("tx1", "wa1", "150000").stub))))
        return ReduxApp(api, dataStore, safeStore).apply {
            run(LightAppLoadAction(true))
            waitFor("the full load") { hasLoadedCachedState }
            // The load is followed by a refresh of the account from the server: wait until it has fetched the account.
            waitFor("the refresh after the load") { api.accountFetches > 0 }
            // Lets the post-load refresh finish before a test edits the API's data.
            settle()
        }
    }

    @Test
    fun forceIngestBringsInNewTransactionsAndBalances() {
        val app = signedIn()
        api.transactions["wa1"] = api.transactions.getValue("wa1") + transaction("tx2", "wa1", "-20000")
        // 150,000 − 20,000 would give 130,000, so the asserted 129,500 shows the balance is taken
        // from the server and not summed from transactions.
        api.balances["wa1"] = balance(129_500)

        val ingest = app.run(ForceIngestWalletAccountAction("wa1"))
        assertTrue(ingest.isSuccess)
        assertTrue(ingest.foundNewTx)
        assertEquals(listOf("tx1", "tx2"), app.state!!.transactions["wa1"]?.map { it.id })
        // Balances are keyed by wallet group ("wg1"), not by account.
        assertEquals(BigInteger.valueOf(129_500), app.state!!.walletBalances?.get("wg1")?.final_balance)

        // Nothing new on the server the second time.
        assertFalse(app.run(ForceIngestWalletAccountAction("wa1")).foundNewTx)
        // Both runs reached the server even though the second found nothing new.
        assertEquals(listOf("wa1", "wa1"), api.forceIngested)
    }

    @Test
    fun refreshedTransactionReplacesItsStub() {
        val app = signedIn()
        // The server has broadcast tx1 since.
        api.transactions["wa1"] = listOf(transaction("tx1", "wa1", "150000", txId = "ab12"))
        val update = app.run(UpdateTransactionAction("tx1"))
        assertTrue(update.isSuccess)
        assertEquals("ab12", update.txStub?.txId)
        // The returned stub already carries the new txId, but the state is polled because it may
        // change only after run returns.
        waitFor("the refreshed transaction in the state") { app.state!!.transactions["wa1"]?.map { it.txId } == listOf("ab12") }
    }

    @Test
    fun expiredTokenLeavesTheAccountAlone() {
        // The token expired five minutes ago: no ingest call reaches the API and the saved tx1 is
        // all that stays.
        val app = signedIn(jwt(u.id, DateTime.now().minusMinutes(5)))
        app.run(ForceIngestWalletAccountAction("wa1"))
        assertTrue(api.forceIngested.isEmpty())
        assertEquals(listOf("tx1"), app.state!!.transactions["wa1"]?.map { it.id })
    }
}
