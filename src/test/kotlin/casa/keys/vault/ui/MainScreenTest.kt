/*
 * Drives the main screen and the activities it opens under Robolectric, against the server object
 * from AppTest, whose ledger, prices and users the tests edit directly. Helpers build the account
 * step by step: withPayKey logs in and sets up the phone's key, withMultisigWallet adds a Basic
 * Multisig keyset with a mobile and a hardware key, and relogin changes a server user and logs in
 * again. Each test then launches activities, moves the NavHostController, and reads view models or
 * rendered text. It polls with settle until the app state or the server matches. Server changes
 * made after loading reach the app only through a refresh, a pull, an ingest or a new login.
 */
package casa.keys.vault.ui

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import casa.keys.vault.AppTest
import casa.keys.vault.Application
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.activity.GenericSuccessActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.SubAccountNameEntryActivity
import casa.keys.vault.activity.TransactionDetailActivity
import casa.keys.vault.activity.TransactionMemoEditActivity
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.AirGapXPubFoundAction
import casa.keys.vault.redux.impl.action.CreateSubAccountAction
import casa.keys.vault.redux.impl.action.ForceIngestDeviceGroupAction
import casa.keys.vault.redux.impl.action.LoginAction
import casa.keys.vault.redux.impl.action.SetupMobileKeyAction
import casa.keys.vault.redux.impl.composite.SubAccountComposite
import casa.keys.vault.redux.impl.composite.deviceGroupForLabel
import casa.keys.vault.ui.components.util.safeNavigate
import casa.keys.vault.ui.navigation.routes.AppTourRoute
import casa.keys.vault.ui.navigation.routes.ArchivedWalletAccountRoute
import casa.keys.vault.ui.navigation.routes.DefaultRoute
import casa.keys.vault.ui.navigation.routes.SubaccountRoute
import casa.keys.vault.util.appState
import casa.keys.vault.util.deviceStatusComposite
import casa.keys.vault.util.toggleViewHideAssetsCompose
import casa.keys.vault.viewmodel.PayViewModel
import casa.keys.vault.viewmodel.VaultTabViewModel
import casa.keys.vault.viewmodel.transactions.ArchivedFundsWalletGroupViewModel
import casa.keys.vault.viewmodel.transactions.VaultTransactionHistoryViewModel
import com.sparrowwallet.hummingbird.UREncoder
import com.sparrowwallet.hummingbird.registry.CryptoHDKey
import java.time.Duration
import org.bitcoinj.crypto.HDKeyDerivation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import casa.keys.vault.ui.NavigationTest.Companion.nodes
import casa.keys.vault.ui.NavigationTest.Companion.tap
import casa.keys.vault.ui.NavigationTest.Companion.texts
import unnamed.BottomNavigationRoute

/** Area B (balances, Pay tab, history and memos, sub-accounts, archived accounts, hidden assets) and the app tour, on the main screen. */
class MainScreenTest : AppTest() {
    /**
     * Read afresh on every access; the !! fails if the dispatcher has no state yet.
     */
    private val state get() = dispatcher.appState!!
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Null until login has settled, which is why withPayKey waits for it before setting up the
     * key.
     */
    private val phone get() = state.phoneDeviceGroupId!!
    /**
     * The phone keyset's account outside any collection; single fails if none or more than one
     * match.
     */
    private val payAccount get() = state.walletAccounts!!.single { it.walletGroup?.deviceGroupId == phone && it.walletAccountCollectionId == null }
    /**
     * Finds the server's own record of an account by id across every group, so tests can credit it
     * or read its active flag.
     */
    private fun onServer(accountId: String) = server.ledger.groups.flatMap { it.walletGroups }.flatMap { it.accounts }.single { it.id == accountId }

    /** A logged-in user whose mobile (pay) key is set up; a Gold plan and a verified email are given on the server. */
    private fun withPayKey(gold: Boolean = false): String {
        // Set before login so the loaded state already has a BTC price for fiat amounts.
        server.prices["BTC"] = mutableMapOf("USD" to 40_000.0)
        val email = loggedIn()
        // The role and email change on the server take effect in the app only through the new
        // login.
        if (gold) relogin(email) { role = "gold"; verifiedEmail = true }
        settle { state.phoneDeviceGroupId != null }
        succeeded(SetupMobileKeyAction(phone))
        settle { state.walletAccounts?.isNotEmpty() == true }
        return email
    }

    private fun relogin(email: String, change: standin.StandInServer.User.() -> Unit = {}) {
        // The change runs on the server's user record; the default no-op makes this a plain
        // re-login that fetches fresh data.
        server.users.values.single { it.email == email }.change()
        succeeded(LoginAction(email, PASSWORD, false, "4.0.1", null))
    }

    /** A Gold plan's 2-of-3 keyset with its mobile and hardware keys, so that its wallet opens; returns the keyset's id. */
    private fun withMultisigWallet(email: String): String {
        // newGroup runs inside the user block, so `this` is the user that the new keyset belongs
        // to.
        relogin(email) { role = "gold"; verifiedEmail = true; server.ledger.newGroup(this, "Basic Multisig") }
        settle { state.deviceGroupForLabel("Basic Multisig") != null }
        val keyset = state.deviceGroupForLabel("Basic Multisig")!!.id!!
        succeeded(SetupMobileKeyAction(keyset))
        // A fixed seed gives the same hardware key on every run.
        val hardware = HDKeyDerivation.createMasterPrivateKey(ByteArray(32) { 7 })
        // The hardware key's public key and chain code go in as a UR-encoded CryptoHDKey, the form
        // an air-gapped scan yields.
        succeeded(AirGapXPubFoundAction(keyset, "f", UREncoder.encode(CryptoHDKey(hardware.pubKey, hardware.chainCode).toUR()), "keystone"))
        return keyset
    }

    private fun main(): Pair<MainActivity, androidx.navigation.NavHostController> {
        val main = launch<MainActivity>()
        // Gives startup and the first composition time before the nav controller is read.
        settleFor(1_000)
        return main to NavigationTest.navController(main)
    }

    /** Taps the button (or other clickable) showing one of [texts]. */
    private fun MainActivity.click(vararg texts: String) {
        tap(*texts)
        // Leaves time for the tap's navigation or dialog to recompose.
        settleFor(300)
    }

    /** A finger's pull down the screen, as a swipe-to-refresh takes it. */
    private fun MainActivity.pullDown() {
        val view = findViewById<ComposeView>(R.id.compose_view)
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, at: Float) {
            // All events share one down time; x is the view's middle and y a fraction of its
            // height.
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, view.width / 2f, view.height * at, 0)
                .apply { source = InputDevice.SOURCE_TOUCHSCREEN })
            // Advances the main looper by about one frame between events so the gesture is seen as
            // a drag.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        touch(MotionEvent.ACTION_DOWN, 0.3f)
        (1..20).forEach { touch(MotionEvent.ACTION_MOVE, 0.3f + it * 0.03f) }
        // Twenty moves of 0.03 from 0.3 end at 0.9, where the finger is lifted.
        touch(MotionEvent.ACTION_UP, 0.9f)
    }

    @Test
    fun vaultTabShowsTheKeysetWithItsBalance() {
        server.prices["BTC"] = mutableMapOf("USD" to 40_000.0)
        val email = loggedIn()
        val keyset = withMultisigWallet(email)
        // Credits 150,000 satoshis to the keyset's single account on the server.
        server.ledger.credit(server.ledger.groups.single { it.id == keyset }.walletGroups.single().accounts.single(), 150_000)
        relogin(email)
        // Waits until the new login has brought the balance into the state.
        settle { state.walletBalances?.values?.any { it.final_balance?.toLong() == 150_000L } == true }

        val (main, nav) = main()
        assertEquals(BottomNavigationRoute.Vault.route, nav.currentDestination?.route)
        settle { main.texts().any { "0.0015 BTC" in it } }
        // 150,000 satoshis is 0.0015 BTC, and at 40,000 USD a bitcoin that is $60.
        assertTrue(main.texts().any { "$60" in it })

        // Coins that arrive later show after a pull on the tab.
        server.ledger.credit(server.ledger.groups.single { it.id == keyset }.walletGroups.single().accounts.single(), 50_000)
        main.pullDown()
        // 150,000 + 50,000 = 200,000 satoshis, shown as 0.002 BTC only if the pull fetched the new
        // credit.
        settle { main.texts().any { "0.002 BTC" in it } }
    }

    @Test
    fun payTabShowsCoinsThatArriveOnRefresh() {
        withPayKey()
        val (main, nav) = main()
        // With only the pay key set up, the main screen opens on the Pay tab.
        assertEquals(BottomNavigationRoute.Pay.route, nav.currentDestination?.route)
        assertFalse(main.texts().any { "0.0015 BTC" in it })
        server.ledger.credit(onServer(payAccount.id), 150_000)
        // The swipe-refresh of the Pay tab.
        ViewModelProvider(nav.currentBackStackEntry!!)[PayViewModel::class.java].handleRefresh()
        settle { main.texts().any { "0.0015 BTC" in it } }
    }

    @Test
    fun incomingTransactionShowsInItsDetailAndItsMemoIsSaved() {
        withPayKey()
        // credit returns the server's transaction, whose memo is read back at the end.
        val incoming = server.ledger.credit(onServer(payAccount.id), 150_000)
        succeeded(ForceIngestDeviceGroupAction(phone))
        // The ingest must bring the credit into the state before the detail screen can be built
        // from it.
        settle { state.transactions[payAccount.id]?.any { it.id == incoming.id } == true }
        val detail = launch<TransactionDetailActivity>(TransactionDetailActivity.intent(context, state.transactions[payAccount.id]!!.single(), Bitcoin))
        assertEquals("${detail.getString(R.string.received_titlecase)} BTC", detail.tvTitle.text.toString())

        // The memo screen is opened by transaction id.
        val edit = launch<TransactionMemoEditActivity>(TransactionMemoEditActivity.intent(context, incoming.id, null))
        edit.editText.setText("rent")
        edit.btnPrimary.performClick()
        settle { edit.isFinishing }
        // Reads the memo from the server's transaction, so the save must have reached the server.
        assertEquals("rent", incoming.memo)
        // The edited transaction goes back to the screen that opened the memo.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertTrue(shadowOf(edit).resultIntent.getStringExtra("transaction")!!.contains("rent"))
    }

    @Test
    fun subAccountIsCreatedFromItsNameScreen() {
        withPayKey(gold = true)
        val walletGroup = state.walletGroups!!.single()
        val entry = launch<SubAccountNameEntryActivity>(SubAccountNameEntryActivity.intentCreate(context, walletGroup.id))
        entry.editText.setText("Savings")
        entry.btnPrimary.performClick()
        // Waits until the name screen has started its next activity.
        settle { shadowOf(entry).peekNextStartedActivity() != null }
        assertEquals(GenericSuccessActivity::class.java.name, shadowOf(entry).nextStartedActivity.component?.className)
        // The sub-account exists on the server as a collection in the phone's wallet group.
        assertEquals(listOf("Savings"), server.ledger.groups.single { it.id == phone }.walletGroups.single().collections.map { it.label })
        settle { state.walletAccounts!!.any { it.label == "Savings" } }
    }

    @Test
    fun vaultHistoryShowsThePrimaryAccountsBalanceAndASubAccountNameIsTakenOnce() {
        val email = withPayKey(gold = true)
        succeeded(CreateSubAccountAction(state.walletGroups!!.single().id, "Savings"))
        server.ledger.credit(onServer(payAccount.id), 150_000)
        relogin(email)
        val (main, nav) = main()
        nav.safeNavigate(DefaultRoute.VaultTransactionHistory, phone)
        settleFor(500)
        val history = ViewModelProvider(nav.currentBackStackEntry!!)[VaultTransactionHistoryViewModel::class.java]
        // The first row is the primary account with a null title; it shows the 150,000 satoshis
        // credited before the re-login.
        settle { history.subaccountList.firstOrNull()?.btcAmt == "0.0015 BTC" }   // the PRIMARY ACCOUNT row
        assertEquals(listOf(null, "Savings"), history.subaccountList.map { it.title })

        val entry = launch<SubAccountNameEntryActivity>(SubAccountNameEntryActivity.intentCreate(context, state.walletGroups!!.single().id))
        entry.editText.setText("Savings")
        entry.btnPrimary.performClick()
        // A second "Savings" is refused with the duplicate message in a dialog.
        settle { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.message)?.text == entry.getString(R.string.duplicate_subaccount_message) }
        // The refused name adds no second collection on the server.
        assertEquals(1, server.ledger.groups.single { it.id == phone }.walletGroups.single().collections.size)
    }

    @Test
    fun deactivatedSubAccountIsListedAsArchived() {
        withPayKey(gold = true)
        succeeded(CreateSubAccountAction(state.walletGroups!!.single().id, "Savings"))
        settle { state.walletAccounts!!.any { it.label == "Savings" } }
        val sub = state.walletAccounts!!.single { it.label == "Savings" }.id
        val (main, nav) = main()
        nav.safeNavigate(DefaultRoute.SubaccountScreen, sub)
        settleFor(500)
        nav.safeNavigate(SubaccountRoute.SubaccountSettingsBottomSheet)
        settleFor(500)
        // The deactivate button in the sub-account's settings sheet.
        main.click(main.getString(R.string.deactivate_subaccount))
        settle { !onServer(sub).active }
        // The server-side deactivation must also reach the state before the success screen is
        // checked.
        settle { !SubAccountComposite.hasActiveSubAccounts(state, state.walletGroups!!.single().id) }
        settle { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(GenericSuccessActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        nav.safeNavigate(DefaultRoute.ArchivedAccountScreen, sub)
        // Scoped to the activity here, not to a back stack entry.
        val archived = ViewModelProvider(main)[ArchivedFundsWalletGroupViewModel::class.java]
        settle { archived.archivedAcccounts.any { it.id == sub } }
        main.click(main.getString(R.string.learn_more))
        assertEquals(ArchivedWalletAccountRoute.ArchivedWalletAccountExplanation.route, nav.currentDestination?.route)
    }

    @Test
    fun hiddenAssetsAreShownOnlyWhenPeekedAt() {
        val keyset = withMultisigWallet(withPayKey(gold = true))
        settle { state.walletGroups?.any { it.deviceGroupId == keyset } == true }
        val (main, nav) = main()
        main.showSettingsDrawer()
        // Turning on "don't show balances" hides assets for every keyset.
        main.currentBottomSheet!!.findViewById<View>(R.id.sr_dont_show_balances)!!.performClick()
        assertTrue(Dispatcher.deviceStatusComposite!!.assetsHidden())
        val phoneGroup = state.deviceGroups!!.single { it.id == phone }
        assertTrue(VaultTabViewModel.getBalance(phoneGroup, state).assetsHidden)

        // The eye on the Pay card; there is no device lock here, so no credentials are asked for.
        nav.safeNavigate(BottomNavigationRoute.Pay)
        settleFor(500)
        // The first toggle un-hides only this keyset for now; the second toggle clears it.
        main.toggleViewHideAssetsCompose(phone)
        settle { state.tempUnHiddenDeviceGroupId == phone }
        assertFalse(VaultTabViewModel.getBalance(phoneGroup, state).assetsHidden)
        // Peeking at one keyset leaves the others hidden.
        assertTrue(VaultTabViewModel.getBalance(state.deviceGroupForLabel("Basic Multisig")!!, state).assetsHidden)
        main.toggleViewHideAssetsCompose(phone)
        settle { state.tempUnHiddenDeviceGroupId == null }
    }

    @Test
    fun newUserIsOfferedThePayTour() {
        withPayKey()
        val (main, nav) = main()
        val cta = main.getString(R.string.pay_tour_bottom_sheet_cta_new_user)
        // Polls because the tour offer may show only after the screen has loaded.
        settle { cta in main.texts() }
        main.click(cta)
        assertEquals(AppTourRoute.PayTour.route, nav.currentDestination?.route)

        // A new Silver user's tour has three steps.
        val next = main.getString(R.string.continue_caps)
        main.click(next)
        main.click(next)
        main.click(main.getString(R.string.got_it))
        assertEquals(BottomNavigationRoute.Pay.route, nav.currentDestination?.route)
        val repository = ApplicationProvider.getApplicationContext<Application>().dependencySupplier.supply(null, Repository::class.java)
        // The repository's show flag is false once the tour is finished.
        assertEquals(false, repository.getBoolean("show_pay_tour_key"))
    }
}
