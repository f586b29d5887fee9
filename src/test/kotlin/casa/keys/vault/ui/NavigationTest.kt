/*
 * Drives MainActivity against AppTest's server, after goldUserWithCoins has built the account
 * through the app's own redux actions. The route test takes the NavHostController out of the
 * activity's lifecycle observers by reflection. It then navigates to each route and checks,
 * through a destination listener, that the expected route was reached. The link test launches with
 * a bitcoin: VIEW intent and waits for the send review, the server-side transaction and the amount
 * on screen.
 */
package casa.keys.vault.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import casa.keys.vault.AppTest
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.redux.impl.action.CreateSubAccountAction
import casa.keys.vault.redux.impl.action.ForceIngestDeviceGroupAction
import casa.keys.vault.redux.impl.action.LoginAction
import casa.keys.vault.redux.impl.action.SetupMobileKeyAction
import casa.keys.vault.ui.components.util.safeNavigate
import casa.keys.vault.ui.navigation.NavigationRoute
import casa.keys.vault.ui.navigation.routes.AppTourRoute
import casa.keys.vault.ui.navigation.routes.ArchivedWalletAccountRoute
import casa.keys.vault.ui.navigation.routes.DefaultRoute
import casa.keys.vault.ui.navigation.routes.SubaccountRoute
import casa.keys.vault.ui.navigation.routes.WalletSendRoute
import casa.keys.vault.util.appState
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.BottomNavigationRoute

/** Every route of MainActivity's navigation graph composes, reached through the app's own NavController. */
class NavigationTest : AppTest() {

    /** A verified Gold user with the pay key set up, coins on the pay account and one sub-account. */
    private fun goldUserWithCoins() {
        val email = loggedIn()
        // The server's record changes after loggedIn(), so the next login is the first to come
        // after that change.
        server.users.values.single { it.email == email }.apply { role = "gold"; verifiedEmail = true }
        succeeded(LoginAction(email, PASSWORD, false, "4.0.1", null))
        // At 40,000 USD per BTC, the 150,000 sats credited below are 0.0015 BTC, worth 60 USD.
        server.prices["BTC"] = mutableMapOf("USD" to 40_000.0)
        succeeded(SetupMobileKeyAction(state.phoneDeviceGroupId!!))
        // The credit below looks up the server's account, so it must wait until the key setup has
        // produced wallet accounts.
        settle { state.walletAccounts?.isNotEmpty() == true }
        // Credits before the sub-account exists, while the wallet group still holds exactly one
        // account; otherwise single() throws.
        server.ledger.credit(server.ledger.groups.single { it.user.email == email }.walletGroups.single().accounts.single(), 150_000)
        succeeded(ForceIngestDeviceGroupAction(state.phoneDeviceGroupId!!))
        succeeded(CreateSubAccountAction(state.walletGroups!!.single().id, "Savings"))
        // Two accounts and a 150,000-sat balance show that both the sub-account and the ingested
        // credit reached the state.
        settle { state.walletAccounts?.size == 2 && state.walletBalances?.values?.any { it.final_balance.toLong() == 150_000L } == true }
    }

    private val state get() = dispatcher.appState!!

    @Test
    fun everyRouteComposes() {
        goldUserWithCoins()
        val main = launch<MainActivity>()
        settleFor(1_000)
        val nav = navController(main)
        val dg = state.phoneDeviceGroupId!!
        val wg = state.walletGroups!!.single()
        val pay = wg.walletAccounts.single().id
        // The sub-account is the one with a collection id; pay's single() above needs the group's
        // walletAccounts to list only one account.
        val sub = state.walletAccounts!!.single { it.walletAccountCollectionId != null }.id
        // 0.0001 BTC, that is 10,000 sats, to the pay account's current address.
        val link = "bitcoin:${wg.walletAccounts.single().currentAddress!!.address}?amount=0.0001"
        val reached = mutableListOf<String?>()
        // Records each destination the controller changes to; visit clears it first, so it holds
        // only what one navigation led to.
        nav.addOnDestinationChangedListener { _, destination, _ -> reached += destination.route }

        // Navigates as the app does (a route with its argument filled in), lets the screen compose, and fails on a crash.
        fun visit(route: NavigationRoute, arg: String? = null, expected: String = route.route) {
            reached.clear()
            // Every {placeholder} takes the same argument, so a route x/{id} with arg BTC becomes
            // x/BTC.
            if (arg == null) nav.safeNavigate(route) else nav.navigate(route.route.replace(Regex("\\{\\w+}"), arg))
            settleFor(500)
            // Checks membership, not the last destination, since a screen may move on by itself
            // once composed.
            assertTrue("$expected not reached: $reached", expected in reached)
        }
        listOf(BottomNavigationRoute.Vault, BottomNavigationRoute.Pay, BottomNavigationRoute.Buy, BottomNavigationRoute.Help,
            DefaultRoute.EthUpsell, AppTourRoute.PayTour, AppTourRoute.VaultTour, ArchivedWalletAccountRoute.ArchivedWalletAccountExplanation
        ).forEach { visit(it) }
        visit(DefaultRoute.VaultTransactionHistory, dg)
        visit(DefaultRoute.TeamSigningTransactionHistory, wg.id)
        visit(DefaultRoute.PayTransactionHistory, "BTC")
        visit(DefaultRoute.RegisterConfirmEmailScreen, "returning")
        // These four screens are checked by the route they lead to, not by their own.
        visit(DefaultRoute.ArchivedAccountScreen, pay, ArchivedWalletAccountRoute.ArchivedWalletAccountsList.route)
        visit(DefaultRoute.SubaccountScreen, sub, SubaccountRoute.SubaccountTransactionHistory.route)
        visit(SubaccountRoute.SubaccountSettingsBottomSheet)
        visit(DefaultRoute.WalletReceiveScreen, pay, "receiveTransaction/{walletAccountId}")
        visit(DefaultRoute.WalletSendScreen, pay, WalletSendRoute.WalletSendAmount.route)
        listOf(WalletSendRoute.WalletSendDestination, WalletSendRoute.WalletSendBitcoinFeeRate, WalletSendRoute.WalletSelectAddress,
            WalletSendRoute.WalletSendReview, WalletSendRoute.WalletSigStatus).forEach { visit(it) }
        visit(WalletSendRoute.WalletSendReviewSweepFunds, dg)
        // A scanned payment link goes to the send review as the Pay tab's scanner passes it.
        visit(DefaultRoute.URILoading, URLEncoder.encode(link, "UTF-8"))
        // The loading screen must pass on to the send review, and reached was cleared when this
        // visit began.
        assertTrue(WalletSendRoute.WalletSendReview.route in reached)
    }

    @Test
    fun bitcoinLinkOpensTheSendReviewWithItsAmount() {
        goldUserWithCoins()
        val account = state.walletGroups!!.single().walletAccounts.single()
        val address = account.currentAddress!!.address
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("bitcoin:$address?amount=0.00025"), ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        val main = launch<MainActivity>(link)
        val nav = navController(main)
        settle { nav.currentDestination?.route == WalletSendRoute.WalletSendReview.route }
        // 0.00025 BTC is 25,000 sats; single() fails if the account has no non-external
        // transaction, or several.
        assertEquals(25_000L, server.ledger.txs.values.single { it.account.id == account.id && !it.isExternal }.total)
        settle { main.texts().any { "0.00025 BTC" in it } }
    }

    companion object {
        /**
         * The ComposeView's first child must be the Compose root; merging puts a button's text on
         * its clickable node.
         */
        fun Activity.nodes(): List<SemanticsNode> =
            (findViewById<ComposeView>(R.id.compose_view).getChildAt(0) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(true)

        /** Taps the button (or other clickable) showing one of [texts]. */
        fun Activity.tap(vararg texts: String) =
            nodes().first { n -> SemanticsActions.OnClick in n.config && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> texts.any { it.equals(t.text, true) } } }
                .config[SemanticsActions.OnClick].action!!.invoke()

        /** The texts the main screen (or another screen of Compose content) shows. */
        fun Activity.texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

        /** The NavHostController that MainActivity's content remembers: it observes the activity's lifecycle. */
        @Suppress("UNCHECKED_CAST")
        fun navController(activity: MainActivity): NavHostController {
            // Reads LifecycleRegistry's private observerMap, whose entries are keyed by observer.
            val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }
                .get(activity.lifecycle) as Iterable<Map.Entry<Any, Any>>
            // Takes the first observer holding a NavHostController field; throws
            // NoSuchElementException if none does.
            return observers.firstNotNullOf { (observer, _) ->
                observer.javaClass.declaredFields.firstNotNullOfOrNull { f -> f.isAccessible = true; f.get(observer) as? NavHostController }
            }
        }
    }
}
