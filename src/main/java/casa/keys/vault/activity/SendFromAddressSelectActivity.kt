/*
 * Lets the user pick source addresses of one wallet account and hands them back to the caller.
 * Callers build the launch intent with intent(), which carries the account id and coin short code.
 * onCreate fills the keyset title from app state. onResume fetches address balances and, on
 * success, builds the list adapter. done(), reached from the close button or back, reads the
 * adapter's selection, sets an OK result with the addresses and their summed balance, and
 * finishes.
 */
package casa.keys.vault.activity

import android.content.Context
import android.os.Bundle
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import casa.keys.vault.R
import casa.keys.vault.safeLet
import casa.keys.vault.adapter.WalletAccountFromAddressAdapter
import casa.keys.vault.data.Coin
import casa.keys.vault.model.keysetLabelAndTierToTitleResGeneric
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.FetchWalletAccountAddressBalanceMemosAction
import casa.keys.vault.redux.impl.composite.walletAccountOneToMany
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.appState

import org.jetbrains.anko.intentFor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SendFromAddressSelectActivity : ReduxBaseActivity() {

    // region Vars
    private val walletAccountId: String by lazy { intent.extras?.get("wallet_account_id") as String }
    /**
     * Lazy, so the coin_type extra is parsed on first use, in onCreate's title lookup or when the
     * adapter is built.
     */
    private val coin: Coin by lazy { Coin.fromShortCode(intent.extras?.get("coin_type") as String) as Coin }
    /**
     * Stays null until a balance fetch succeeds, so done() finishes without setting a result if
     * the screen is closed before then.
     */
    private var adapter: WalletAccountFromAddressAdapter? = null
    // endregion

    // region Accessors
    private val tvKeysetName: TextView by lazy { findViewById<TextView>(R.id.tv_keyset_name) }
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_from_address)
        inject()

        // The close button and back both go through done(), so either one returns the current
        // selection.
        onClick(R.id.btn_close) { done() }

        val walletAccount = Dispatcher.instance?.appState
                ?.let { it.walletAccountOneToMany(walletAccountId) }
        val user = Dispatcher.instance?.appState?.user
        // The block runs only when both account and user are non-null; the account value is
        // destructured, with the third component taken as the keyset and the fourth as the
        // collection.
        safeLet(walletAccount, user) { (_, _, keyset, collection), _ ->
            val keysetCopy = getString(keysetLabelAndTierToTitleResGeneric(
                    keyset.label, coin))
            // With a collection label the title reads "keyset title, label"; otherwise only the
            // keyset title is shown.
            tvKeysetName.text = if (collection?.label != null)
                "$keysetCopy, ${collection.label}" else keysetCopy
        }
    }

    override fun render() = Unit

    private fun done() {
        adapter?.let { adapter ->
            val addresses = adapter.selectedAddresses
                    .map { it.address }.toTypedArray()
            // reduce throws on an empty list, so the empty check comes first; then balance is null
            // and the total extra becomes the text "null". Balances 1 and 2 give 3 through add.
            val balance = if (adapter.selectedAddresses.isEmpty()) null else
                adapter.selectedAddresses
                        .map { it.balance }
                        .reduce { acc, balance -> acc.add(balance) }
            setResult(RESULT_OK, intentFor<Any>(
                "selected_addresses" to addresses,
                "total" to "$balance")
            )
        }
        finish()
    }

    override fun onBackPressed() = done()

    override fun onResume() {
        super.onResume()
        val action = FetchWalletAccountAddressBalanceMemosAction(walletAccountId)
        // Runs on every resume, so each successful fetch replaces the adapter with a new one built
        // from the latest balances.
        dispatchAndObserve(action) { newAction ->
            if (!newAction.isSuccess) return@dispatchAndObserve Unit

            (newAction as? FetchWalletAccountAddressBalanceMemosAction)?.let {
                val recyclerView = findViewById<RecyclerView>(casa.keymaster.R.id.recycler_view)
                recyclerView.layoutManager = LinearLayoutManager(this@SendFromAddressSelectActivity)
                adapter = WalletAccountFromAddressAdapter(
                    resources = resources,
                    addressBalances = it.addressBalanceMemos,
                    coin = coin
                )
                recyclerView.adapter = adapter
            }
        }
    }

    companion object {
        val logger: Logger = LoggerFactory.getLogger(SendFromAddressSelectActivity::class.java)
        /**
         * coinType must be a short code that Coin.fromShortCode accepts, because the activity
         * reads it back through that call.
         */
        fun intent(context: Context, walletAccountId: String, coinType: String) =
                context.intentFor<SendFromAddressSelectActivity>(
                    "wallet_account_id" to walletAccountId,
                    "coin_type" to coinType)
    }
}
