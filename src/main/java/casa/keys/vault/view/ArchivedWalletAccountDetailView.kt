/*
 * Shows one archived wallet account: a header with the keyset icon and name, the last update date,
 * the balance, a status dot, a transaction list and a send button. The public render looks up the
 * account's linked ids in the Redux state, resolves the wallet account, wallet group, device group
 * and device-group state, and hands them to the private render, which fills the views. Views are
 * looked up once in init, after the layout is inflated. walletAccountId must be set before render
 * can draw anything, and any exception on the render path is logged rather than thrown.
 */
package casa.keys.vault.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.adapter.buildRendererBuilder
import casa.keys.vault.adapter.buildTxCollection
import casa.keys.vault.safeMessage
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.model.hasPending
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.redux.impl.composite.walletAccountOneToManyIds
import casa.keys.vault.redux.impl.composite.walletGroupFromId
import casa.keys.vault.router.WalletAccountDetailRouter
import casa.keys.vault.safeLet
import casa.keys.vault.toolbox.toFullDateAndTimeWithDot
import casa.keys.vault.ui.deviceGroupLabelToGenericIcon
import casa.keys.vault.ui.imageTint
import casa.keys.vault.util.buyBitcoinCoin
import casa.keys.vault.util.appState
import casa.keys.vault.util.balanceComposite
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.walletAccountComposite
import casa.keys.vault.util.inflateChild

import com.pedrogomez.renderers.RVRendererAdapter

import org.jetbrains.anko.textColorResource
import org.joda.time.DateTime

@SuppressLint("ViewConstructor")
class ArchivedWalletAccountDetailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ReduxFrameLayout(context, attrs, defStyleAttr) {

    /**
     * Id of the account to show. While it is null, render does nothing and the views keep whatever
     * they last showed.
     */
    @SuppressWarnings("WeakerAccess")
    var walletAccountId: String? = null

    /**
     * The cast means this view can only be built with a ReduxBaseActivity as its context; any
     * other context throws a ClassCastException during construction.
     */
    val walletAccountDetailRouter =
        WalletAccountDetailRouter((context as ReduxBaseActivity))

    private val recyclerView: RecyclerView
    private val ivStatusDot: ImageView
    private val ivKeysetIcon: ImageView
    private val tvKeysetName: TextView

    init {
        // The layout must be inflated before any of the findViewById calls below, or they would
        // find nothing.
        inflateChild(R.layout.custom_archived_wallet_account_detail)
        findViewById<View>(R.id.iv_nav_button).setOnClickListener {
            activity?.finish()
        }
        recyclerView = findViewById(casa.keymaster.R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        ivStatusDot = findViewById(R.id.iv_dot)
        ivKeysetIcon = findViewById(R.id.iv_keyset_icon)
        tvKeysetName = findViewById(R.id.tv_keyset_name)
    }

    override fun render() {
        // The try wraps the whole lookup and the private render, so state lookups, date parsing
        // and adapter setup all fail into the log instead of crashing the view.
        walletAccountId?.also { walletAccountId ->
            try {
                val walletAccountOneToManyIds = appState?.walletAccountOneToManyIds(walletAccountId)
                walletAccountOneToManyIds?.also { walletAccountOneToManyIds ->
                    val walletAccount =
                        appState?.walletAccountFromId(walletAccountOneToManyIds.walletAccountId)
                    val walletGroup =
                        appState?.walletGroupFromId(walletAccountOneToManyIds.walletGroupId)
                    val deviceGroup =
                        appState?.deviceGroupFromId(walletAccountOneToManyIds.deviceGroupId)
                    val deviceGroupState =
                        appState?.composite()?.keysetComposite?.deviceGroupState(walletAccountOneToManyIds.deviceGroupId)
                    // The lambda takes non-null parameter types, so drawing only happens once all
                    // four values are resolved; appState is non-null by then because
                    // walletAccountOneToManyIds came from it.
                    safeLet(
                        walletAccount,
                        walletGroup,
                        deviceGroup,
                        deviceGroupState
                    ) { walletAccount: WalletAccount, walletGroup: WalletGroup, deviceGroup: DeviceGroup, deviceGroupState: DeviceGroupState ->
                        render(
                            appState!!,
                            walletAccount,
                            walletGroup,
                            deviceGroup,
                            deviceGroupState
                        )
                    }
                }
            } catch (error: Exception) {
                logger.error(error.safeMessage, error)
            }
        }
    }

    private fun render(
        appState: CasaReduxState,
        walletAccount: WalletAccount,
        walletGroup: WalletGroup,
        deviceGroup: DeviceGroup,
        deviceGroupState: DeviceGroupState,
    ) {

        /*
            Set up the keyset name and metadata at the top
         */

        ivStatusDot.visibility = View.INVISIBLE
        // The icon is chosen from the label of the device group held in deviceGroupState, not from
        // the deviceGroup parameter.
        ivKeysetIcon.setImageResource(deviceGroupLabelToGenericIcon(deviceGroupState.deviceGroup.label))

        // Only an explicit false shows the missing-mobile-key warning. A null composite or true
        // falls through to the normal white title.
        if (Dispatcher.keysetComposite?.mobileKeyFoundForWalletAccount(walletAccount.id) == false) {
            tvKeysetName.text = resources.getString(R.string.mobile_key_missing_caps)
            tvKeysetName.textColorResource = R.color.medium_pink
            ivKeysetIcon.imageTint(R.color.medium_pink)
        } else {
            tvKeysetName.text = Dispatcher.walletAccountComposite?.walletAccountTitle(walletAccount.id)
            tvKeysetName.textColorResource = R.color.white
            ivKeysetIcon.imageTint(R.color.white)
        }

        // updatedAt must be a date string that Joda can parse; otherwise the exception is caught
        // and logged in the public render.
        findViewById<TextView>(R.id.tv_date).text = DateTime.parse(walletAccount.updatedAt).toFullDateAndTimeWithDot()

        // The balance is read from the dispatcher's current state, keyed by the walletAccountId
        // field. If no balance is found, the amount text is set to null and shows empty.
        val walletBalance = Dispatcher.instance?.appState?.walletBalances?.get(walletAccountId)

        // Display BTC amount
        findViewById<TextView>(R.id.tv_btc_amt).text =
            walletBalance?.let { Dispatcher.balanceComposite?.hideAwareBalanceDisplay(walletBalance.combinedBalance, walletGroup.deviceGroupId) }

        // Status dot: grey for pending purchases, bitcoin color for pending balance
        run {
            // Pending purchases take priority. If this coin has a pending purchase, the dot turns
            // grey and return@run skips the pending-balance check, so a wallet that has both
            // pending purchases and a pending balance shows grey rather than bitcoin colour.
            if (appState.appCoin == buyBitcoinCoin()) {
                val showDot =
                    appState.composite()?.buyBitcoinComposite?.hasPendingBitcoinPurchasesForWalletAccount(
                        walletAccount.id
                    ) ?: false
                if (showDot) {
                    ivStatusDot.visibility = View.VISIBLE
                    ivStatusDot.imageTintList =
                        ColorStateList.valueOf(context.getColor(R.color.grey_dot))
                    return@run
                }
            }
            // The dot was hidden at the top of render, so it stays invisible unless one of these
            // two cases shows it.
            if (walletBalance?.hasPending == true) {

                ivStatusDot.visibility = View.VISIBLE
                ivStatusDot.imageTintList =
                    ColorStateList.valueOf(context.getColor(R.color.bitcoin_color))
            }
        }

        // An account with no entry in the transactions map gets an empty list.
        val txs = appState.transactions[walletAccount.id].orEmpty()
        val pendingPurchases =
            appState.composite()?.walletListComposite?.walletAccountPendingPurchases(walletAccount.id)

        val adapteeCollection = buildTxCollection(
            walletAccount,
            txs,
            pendingPurchases
        )
        val rendererBuilder = buildRendererBuilder(
            appState.appCoin,
            deviceGroup.id,
            walletAccountDetailRouter,
            walletAccount
        )
        recyclerView.adapter =
            object : RVRendererAdapter<Any>(rendererBuilder, adapteeCollection) {
                // Stable id as the product of the character codes of the transaction id or string item
                override fun getItemId(position: Int): Long {
                    // For example, the string "ab" gets 97 * 98 = 9506. Items that are neither
                    // TxStub nor String all share id 0.
                    return when (val item = collection.get(position)) {
                        is CasaTx.TxStub -> item.id.map { it.code.toLong() }.reduce { acc, value -> value * acc }
                        is String -> item.map { it.code.toLong() }.reduce { acc, value -> value * acc }
                        else -> 0L
                    }
                }
            }
        val button = findViewById<View>(R.id.btn_send)
        // If the wallet account composite is unavailable, the button defaults to enabled.
        button.isEnabled = Dispatcher.walletAccountComposite?.userIsAllowedToSend(walletAccount.id)?: true

        button.setOnClickListener {
            // The first transaction with no txId counts as in progress: tapping send reopens it
            // instead of starting a new send.
            txs.firstOrNull { it.txId == null }?.let {
                walletAccountDetailRouter.onSelectInProgressTx(it)
            } ?: run {
                walletAccountDetailRouter.onSelectSend(walletAccount.id)
            }
        }
    }

    /**
     * The companion supplies the logger used in the public render's catch block.
     */
    companion object: LoggerCompanion(ArchivedWalletAccountDetailView::class)

}
