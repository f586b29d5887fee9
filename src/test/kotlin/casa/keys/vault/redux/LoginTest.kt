/*
 * Runs the log-in reducer against a FakeVaultApi holding one keyset with a single linked device
 * and one account. That account has one transaction and a 150_000-satoshi balance. Each test
 * starts its own app through launched and dispatches LoginAction directly. The first test checks
 * each piece of state the log-in loads, and the second checks the two ways a log-in is refused.
 */
package casa.keys.vault.redux

import casa.keys.vault.data.Bitcoin
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Action.State.LoginNextDisplayState
import casa.keys.vault.redux.impl.action.LightAppLoadAction
import casa.keys.vault.redux.impl.action.LoginAction
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.redux.impl.hasLoadedCachedState
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.util.keysetComposite
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** Log-in: the credentials check, then the keyset, balances and transactions loaded into the state. */
class LoginTest {
    private val u = user()
    private val api = FakeVaultApi(u, "correct horse").apply {
        val account = walletAccount("wa1", "wg1")
        val device = DeviceGroup.Device(id = "d1", xpub = "xpub-a", locationType = "a", active = true, deviceType = "android")
        deviceGroups = listOf(deviceGroup("dg1", "Basic Multisig", u.id, 2, device))
        walletAccounts["wa1"] = account
        walletGroups = listOf(walletGroup("wg1", "dg1", u.id, account))
        balances["wa1"] = balance(150_000)
        transactions["wa1"] = listOf(transaction("tx1", "wa1", "150000"))
    }

    private fun launched(): ReduxApp {
        // The flag is global, so it is cleared first; otherwise a value left by an earlier app
        // would end the wait before this app has loaded.
        hasLoadedCachedState = false
        return ReduxApp(api).apply {
            run(LightAppLoadAction(true))
            waitFor("the full load") { hasLoadedCachedState }
            // settle then lets the load's follow-up actions finish before the test dispatches its
            // own.
            settle()
        }
    }

    @Test
    fun signingInLoadsTheKeysetBalancesAndTransactions() {
        val app = launched()
        val login = app.run(LoginAction(u.email, "correct horse", useLockScreen = false, signedData = null, otpCode = null))
        assertEquals(LoginNextDisplayState.TransitionHome, login.state)
        // the dispatcher logs each action it dispatches as its text, which must not hold the password
        assertFalse("correct horse" in "$login")

        waitFor("the keyset, balances and transactions") {
            app.state?.let { it.walletGroups != null && it.walletBalances?.get("wg1") != null && it.transactions["wa1"] != null } == true
        }
        val state = app.state!!
        assertEquals(u.id, state.user?.id)
        // The token in the state is the one the log-in wrote to the safe store.
        assertEquals(app.safeStore["auth_token"], state.apiToken)
        assertEquals(listOf("d1"), state.deviceGroupDevices?.get("dg1")?.map { it.id })
        assertEquals(listOf("wa1"), state.walletAccounts?.map { it.id })
        // walletCoins shows one because FakeVaultApi reports as many coins as the account has
        // transactions.
        assertEquals(1, state.walletCoins["wa1"]?.count)
        assertEquals(BigInteger.valueOf(150_000), state.walletBalances?.get("wg1")?.final_balance)
        assertEquals(listOf("tx1"), state.transactions["wa1"]?.map { it.id })
        assertEquals(40_000.0, state.fiatPrices[FiatCurrency.USD]?.get(Bitcoin))
        // The keyset view of the loaded state: one group, missing the keys not linked yet.
        val groups = Dispatcher.keysetComposite!!.deviceGroupStates()
        assertEquals(listOf("dg1"), groups.map { it.deviceGroup.id })
        // Only device a is linked while the group expects a, b and c, so the group counts as
        // incomplete.
        assertEquals(DeviceGroupStatus.UnRestricted.Incomplete.SetupIncomplete, groups.single().status)
    }

    @Test
    fun wrongPasswordAndOutdatedAppDoNotSignIn() {
        val app = launched()
        val wrong = app.run(LoginAction(u.email, "wrong", useLockScreen = false, signedData = null, otpCode = null))
        assertEquals(LoginNextDisplayState.ShowLoginFailure, wrong.state)
        // The 401 from the fake leaves no token in the safe store.
        assertNull(app.safeStore["auth_token"])

        api.minimumAppVersion = "9.0.0"
        val outdated = app.run(LoginAction(u.email, "correct horse", useLockScreen = false, signedData = null, otpCode = null))
        // 9.0.0 is above the "4.0.1" that ReduxApp hands LoginReducer, so even correct credentials
        // end in the upgrade state and no user is set.
        assertEquals(LoginNextDisplayState.TransitionUpgradeRequired, outdated.state)
        assertNull(app.safeStore["auth_token"])
        assertNull(app.state?.user)
    }
}
