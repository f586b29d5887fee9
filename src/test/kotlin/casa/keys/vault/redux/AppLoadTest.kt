/*
 * Builds the saved stores first, then starts a ReduxApp on them and checks the restored state
 * field by field. A last step shows that a change made after launch is written back to the same
 * stores.
 */
package casa.keys.vault.redux

import casa.keys.vault.data.Bitcoin
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.InternetConnectionStateAction
import casa.keys.vault.redux.impl.action.LightAppLoadAction
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.redux.impl.hasLoadedCachedState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Launch: the state saved by the last run comes back through the store, light part first. */
class AppLoadTest {

    @Test
    fun savedStateComesBackOnLaunchAndChangesAreSavedAgain() {
        val u = user()
        val account = walletAccount("wa1", "wg1")
        // The server holds what the last run saw, so the refresh after the load changes nothing.
        val api = FakeVaultApi(u, "pw").apply {
            walletAccounts["wa1"] = account
            transactions["wa1"] = listOf(transaction("tx1", "wa1", "150000"))
        }
        val token = jwt(u.id)
        val (dataStore, safeStore) = savedStores(token, CasaReduxState(
            user = u,
            deviceGroups = listOf(deviceGroup("dg1", "Basic Multisig", u.id)),
            walletGroups = listOf(walletGroup("wg1", "dg1", u.id, account)),
            walletAccounts = listOf(account),
            transactions = mapOf("wa1" to listOf(transaction("tx1", "wa1", "150000").stub)),
            fiatPrices = mapOf(FiatCurrency.USD to mapOf(Bitcoin to 40_000.0)),
            apiToken = token
        ))
        // The token stays in the safe store only.
        assertFalse(dataStore.map.values.any { it.toString().contains(token) })

        val app = ReduxApp(api, dataStore, safeStore)
        app.run(LightAppLoadAction(false))
        // The wait covers the loaded flag, the accounts and the prices, which FakePriceApi sets to
        // 40_000 USD per bitcoin.
        waitFor("the full load") { hasLoadedCachedState && app.state?.walletAccounts != null && app.state?.fiatPrices?.isNotEmpty() == true }
        val state = app.state!!
        assertEquals(u.id, state.user?.id)
        // The token comes back in the state although only the safe store held it.
        assertEquals(token, state.apiToken)
        assertEquals(listOf("dg1"), state.deviceGroups?.map { it.id })
        assertEquals(listOf("wg1"), state.walletGroups?.map { it.id })
        assertEquals(listOf("wa1"), state.walletAccounts?.map { it.id })
        assertEquals(listOf("tx1"), state.transactions["wa1"]?.map { it.id })
        assertEquals(40_000.0, state.fiatPrices[FiatCurrency.USD]?.get(Bitcoin))
        // internetConnected is false after the load, so the change in the next step can be seen.
        assertFalse(state.internetConnected)

        // A change of connectivity reaches the state and is written back.
        app.run(InternetConnectionStateAction(true))
        assertTrue(app.state!!.internetConnected)
        waitFor("the state to be saved") {
            // lightLoad reads the stores afresh, so the wait ends only once the new connectivity
            // value has been saved, not just held in memory.
            runBlocking { app.reduxStore.lightLoad() as CasaReduxState }.internetConnected
        }
    }
}
